/*
 * Servlet that streams one stored attachment of an eForm record to the client as a file download.
 * It reads the form id, version, data id and attachment name from request parameters and loads the
 * record through the EForm helper. The record then passes through the request's EFormRoleFilter.
 * The attachment is served only if the filtered record still holds it with at least read
 * permission; otherwise the response has no body.
 */
package wfc.facility.eform4.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;
import wfc.facility.eform4.filter.EFormRoleFilter;
import wfc.service.util.StreamHelper;

/** 供 WEB 用的下载工具 */
public class EFormDataDownloadAttachment extends HttpServlet {
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		response.setContentType("application/octet-stream; charset=GBK");
		try {
			request.setCharacterEncoding("GBK");
		} catch (Throwable e) {
		}
		
		String eFormID = request.getParameter("eform_id");
		// A missing or non-numeric eform_ver makes parseInt throw before any lookup happens.
		int eFormVer = Integer.parseInt(request.getParameter("eform_ver"));
		String eFormDataID = request.getParameter("eform_data_id");
		String attachmentName = request.getParameter("eform_attachment_name");
				
		EFormHelper helper = EFormManager.getEFormHelper();
		EForm eForm = helper.getEForm(eFormID, eFormVer);
		EFormData data = eForm.getEFormData(eFormDataID);
		// Filtering comes before the lookup so the op checked below reflects this request's role.
		data = EFormRoleFilter.getInstance(request).filter(data);
		EFormDataAttachment attachment = (EFormDataAttachment) data.attachmentMap.get(attachmentName);
				
		// 至少有读权限才允许下载
		if (attachment != null && attachment.op >= EFormRoleFilter.OP_READ) {
			InputStream is = eForm.getEFormDataAttachment(eFormDataID, attachmentName);
			// The file name is URL-encoded as UTF-8, so a space becomes + in the header.
			response.setHeader("Content-disposition", new StringBuffer("attachment; filename=\"").append(URLEncoder.encode(attachment.filename, "UTF-8")).append("\"").toString());
			OutputStream os = response.getOutputStream();
			StreamHelper.toOutputStream(is, os);
			is.close();
			os.close();					
		} 
	}
}
