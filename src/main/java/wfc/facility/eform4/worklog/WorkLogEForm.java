/*
 * Stores work-log form data in two database tables: a header row in eform_work_log holding the ID,
 * description, user and save time, and detail rows in eform_work_log_item keyed by the log ID.
 * getEFormData rebuilds an EFormData with user and desc items plus one group of five "workitem"
 * items per detail row. setEFormData does the reverse. It validates and converts every detail row
 * first, then deletes the old log and inserts everything under a freshly generated ID, so the ID
 * changes on every save. removeEFormData deletes by ID, and queryEFormData ignores its condition
 * and returns every log ID.
 */
package wfc.facility.eform4.worklog;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import wfc.facility.eform4.data.EFormData;
import wfc.facility.eform4.data.EFormDataItem;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.sample.SampleEForm;
import wfc.service.database.RecordSet;
import wfc.service.database.SQL;
import wfc.service.util.StringHelper;

public class WorkLogEForm extends SampleEForm {

	public WorkLogEForm(String eFormID, int eFormVer)
	{
		super(eFormID, eFormVer);
	}
	
	public EFormData getEFormData(String eFormDataID)
	{
		EFormDesc desc = this.getEFormDesc();
		
		// A null or empty ID means a new form, which is filled from the template's default data
		// rather than from the database.
		if (eFormDataID == null || "".equals(eFormDataID))
		{
			return desc.getDefaultEFormData();
		}
		else
		{
			EFormData data = new EFormData();
			data.eFormID = this.eFormID;
			data.eFormName = "工作日志";
			data.eFormVer = this.eFormVer;
			RecordSet rs = SQL.execute("select * from eform_work_log where st_log_id = ?", new Object[]{eFormDataID});
			// No header row for the given ID (e.g. an ID replaced by a later save): no data.
			if (!rs.next())
			{
				return null;
			}
			data.eFormDataID = rs.getString("st_log_id");
			EFormDataItem item = new EFormDataItem("user", rs.getString("st_user"));
			data.itemList.add(item);
			item = new EFormDataItem("desc", rs.getString("st_desc"));
			data.itemList.add(item);
			
			// There is no ORDER BY, so the work items come back in whatever order the database
			// returns them.
			rs = SQL.execute("select * from eform_work_log_item where st_log_id = ?", new Object[]{eFormDataID});
			while (rs.next())
			{
				// The date is rebuilt without zero padding, and the casts drop any fraction: year
				// 7, month 3 and day 5 give "7-3-5". This is the same form that setEFormData
				// splits on its dashes.
				item = new EFormDataItem("workdate", new StringBuffer().append((int)rs.getNumber("nm_year")).append("-").append((int)rs.getNumber("nm_month")).append("-").append((int)rs.getNumber("nm_day")).toString());
				item.groupName = "workitem";
				data.itemList.add(item);
				item = new EFormDataItem("project",rs.getString("st_project"));
				item.groupName = "workitem";
				data.itemList.add(item);
				item = new EFormDataItem("task",rs.getString("st_task"));
				item.groupName = "workitem";
				data.itemList.add(item);
				// Trailing zeros are stripped and a plain string is forced, so 8.0 becomes "8",
				// 7.50 becomes "7.5", and 10.0 becomes "10" rather than "1E+1".
				item = new EFormDataItem("workhour", BigDecimal.valueOf(rs.getNumber("nm_hour")).stripTrailingZeros().toPlainString());
				item.groupName = "workitem";
				data.itemList.add(item);
				item = new EFormDataItem("memo",rs.getString("st_memo"));
				item.groupName = "workitem";
				data.itemList.add(item);
			}
			
			return data;
		}
	}
	
	/**
     * 设置一份数据到系统中。
     * 
     * 先按下标把workdate、project、task、workhour、memo各数据项逐条转换为日志明细，
     * 任一值无法转换时在改动数据库之前抛出；随后若数据已有ID，则删除原有的日志记录，
     * 再以新生成的ID保存user、desc两个数据项及各条日志明细。
     * 
     * @param eFormData 需要保存的E-Form数据
     * @return 本次保存生成的唯一数据ID
     */
    public String setEFormData(EFormData eFormData) {
    
    	// A new ID is drawn on every save; it is written back into eFormData at 591 and returned,
    	// so callers must use the new value.
    	String eFormDataID = UUID.randomUUID().toString();
    	
    	// Only the first user and desc item is saved.
    	String user = eFormData.getEFormDataItem("user")[0].value;
    	String desc = eFormData.getEFormDataItem("desc")[0].value;
    	
    	EFormDataItem[] workdateItem = eFormData.getEFormDataItem("workdate");
    	EFormDataItem[] projectItem = eFormData.getEFormDataItem("project");
    	EFormDataItem[] taskItem = eFormData.getEFormDataItem("task");
    	EFormDataItem[] workhourItem = eFormData.getEFormDataItem("workhour");
    	EFormDataItem[] memoItem = eFormData.getEFormDataItem("memo");
    	
    	List itemRowList = new ArrayList();
    	// The workdate count drives the loop, so project, task, workhour and memo must each have
    	// at least as many entries, read by the same index.
    	for (int i = 0;i<workdateItem.length;i++)
    	{
    		// 将yyyy-M-d形式的日期拆分为补零后的年、月、日
    		int pos1 = workdateItem[i].value.indexOf("-");
    		// The first and last dash split the date. For "7-3-5" the year becomes "0007", the
    		// month "03" and the day "05". A value with no dash gives -1, and substring then
    		// throws before the database is touched.
    		int pos2 = workdateItem[i].value.lastIndexOf("-");
    		String year = workdateItem[i].value.substring(0, pos1);
    		year = StringHelper.toDefiniteLengthString(Long.parseLong(year), 4, '0');
    		String month = workdateItem[i].value.substring(pos1 + 1, pos2);
    		month = StringHelper.toDefiniteLengthString(Long.parseLong(month), 2, '0');
    		String day = workdateItem[i].value.substring(pos2 + 1);
    		day = StringHelper.toDefiniteLengthString(Long.parseLong(day), 2, '0');
    		Timestamp ts = null;
    		try
    		{
    			// If the value cannot be parsed, the exception is swallowed and ts stays null, so
    			// the row is stored without a timestamp while the padded parts are still kept.
    			ts = new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(workdateItem[i].value).getTime());
    		}
    		catch (ParseException ex)
			{
    			
			}
    		// The array order must match the column order of eform_work_log_item, because the
    		// insert at 597 is positional: item ID, log ID, year, month, day, project, task,
    		// hours, memo, timestamp. A non-numeric workhour throws here, before any delete.
    		itemRowList.add(new Object[]{UUID.randomUUID().toString(), eFormDataID, year, month, day, projectItem[i].value, taskItem[i].value, new BigDecimal(workhourItem[i].value), memoItem[i].value, ts});
    	}

    	// The old log is deleted only after every row has converted, so bad input leaves the
    	// stored data unchanged.
    	if (eFormData.eFormDataID != null && !"".equals(eFormData.eFormDataID))
    	{
    		SQL.execute("delete from eform_work_log where st_log_id = ?", new String[]{eFormData.eFormDataID});
    	}
    	
    	eFormData.eFormDataID = eFormDataID;
		
		// The insert is positional, so the table's columns must be in the order ID, description,
		// user, save time.
		SQL.execute("insert into eform_work_log values(?, ?, ?, ?)", new Object[]{eFormDataID, desc, user, new Timestamp(System.currentTimeMillis())});

    	for (int i = 0; i < itemRowList.size(); i++)
    	{
    		// Runs after the header insert, because each item row carries the header's log ID.
    		SQL.execute("insert into eform_work_log_item values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", (Object[]) itemRowList.get(i));
    	}

        return eFormDataID;
        
	}

	public String removeEFormData(String eFormDataID)
	{
		// The log's items go with it (on delete cascade).
		SQL.execute("delete from eform_work_log where st_log_id = ?", new Object[]{eFormDataID});
		// Returns the ID it was given, whether or not a row existed.
		return eFormDataID;
	}
	
	public List queryEFormData(String condition)
	{
		// The condition argument is not used; every stored log ID is returned, in no particular
		// order.
		List dataIDList = new ArrayList();
		RecordSet rs = SQL.execute("select st_log_id from eform_work_log", null);
		while (rs.next())
		{
			dataIDList.add(rs.getString("st_log_id"));
		}
		return dataIDList;
	}
	
}
