<%@ page contentType="text/html; charset=UTF-8" import="wfc.facility.eform4.eform.EFormDesc,wfc.facility.eform4.eform.EFormManager" %><%
    EFormDesc desc = EFormManager.getEFormHelper().getEForm(request.getParameter("eform_id"),
            Integer.parseInt(request.getParameter("eform_ver"))).getEFormDesc();
%><html>
<head><title><%= desc.eFormName %></title></head>
<frameset rows="*">
<frame src="<%= desc.eFormID %>/<%= desc.eFormVer %>/<%= desc.eFormHtmlFilename %>">
</frameset>
</html>
