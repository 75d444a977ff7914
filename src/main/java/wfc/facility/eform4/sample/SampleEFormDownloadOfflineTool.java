/*
 * Answers a download request with a ZIP archive holding an offline copy of one form version. The
 * archive packs fixed runtime files from the eform root, an eform.hta page fetched over HTTP from
 * a fill-in JSP on this server, and the files under the form's version directory. JSP pages are
 * fetched through localhost and stored as .htm, and references to JSP names are rewritten to .htm.
 * The per-request values eform_id, eform_ver and the local request URL live in instance fields
 * that init sets and the path helpers read, so init runs first and service is synchronized to keep
 * concurrent requests from overwriting them during a build. The archive is built in memory and
 * written to the response only once it is complete.
 */
package wfc.facility.eform4.sample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

import wfc.facility.eform4.config.EFormConfig;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormDesc;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;
import wfc.service.log.Log;
import wfc.service.util.StreamHelper;
import wfc.service.util.StringHelper;
import wfc.service.util.ZipHelper;

public class SampleEFormDownloadOfflineTool extends HttpServlet {

    /**
     * Per-request state that init sets and that the helpers share through the servlet instance.
     */
    private String _eFormID;
    private int _eFormVer;
    private String _requestURL;

    private void init(HttpServletRequest request) {
        _eFormID = request.getParameter("eform_id");
        // eform_ver must be an integer; a missing or non-numeric value makes Integer.parseInt
        // throw NumberFormatException before any file is touched.
        _eFormVer = Integer.parseInt(request.getParameter("eform_ver"));

        // 页面取自本机，不取客户端在Host头中给出的主机
        _requestURL = new StringBuffer().append(request.getScheme()).append("://localhost:")
            .append(request.getLocalPort()).append(request.getRequestURI()).toString();
    }

    public synchronized void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        response.setContentType("application/octet-stream; charset=GBK");
        try {
            // GBK is applied to request parameters, and any error from setCharacterEncoding is
            // ignored so that the download still proceeds.
            request.setCharacterEncoding("GBK");
        } catch (Throwable rt) {}

        this.init(request);

        // The store path <eform root>/<id>/<ver> is resolved canonically and must lie under the
        // eform root. An eform_id such as "../other" that leads out of the root ends the request
        // with ServletException before anything is read or zipped.
        if (!this.isInsideEFormPath(this.getEFormStorePath())) {
            throw new ServletException("Invalid eform_id: " + _eFormID);
        }

        String zipBasePackage = this.getZipBasePackage();
        String eFormPath = EFormConfig.getEFormPath();

        // 生成ZIP
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The archive is buffered in a ByteArrayOutputStream so that the headers can be set after
        // the build and a failure part way through sends no archive bytes. Each entry is placed
        // under the base folder <id>_<ver>, for example leave_2/eform.exe.
        ZipHelper zh = new ZipHelper(baos);

        // The fixed runtime files are read from the eform root itself, not from the form
        // directory. A missing file makes FileInputStream throw FileNotFoundException, which
        // aborts the download.
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("eform.exe").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator).append("eform.exe").toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("eform.css").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator).append("eform.css").toString()));
        zh.addFile(
                new StringBuffer().append(zipBasePackage).append(File.separator).append(
                        "eform_offline_zip_tip.html").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator)
                        .append("eform_offline_zip_tip.html").toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("eform_offline.js")
                .toString(), new FileInputStream(new StringBuffer()
                .append(eFormPath).append(File.separator).append("eform_offline.js")
                .toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("eform_util.js").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator)
                        .append("eform_util.js").toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator)
                .append("eform_validate.js").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator).append("eform_validate.js")
                        .toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("eform_dynamic_row.js")
                .toString(), new FileInputStream(new StringBuffer()
                .append(eFormPath).append(File.separator).append("eform_dynamic_row.js")
                .toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("eform.ico").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator).append("eform.ico").toString()));
        zh.addFile(new StringBuffer().append(zipBasePackage).append(File.separator).append("pkzipc.exe").toString(),
                new FileInputStream(new StringBuffer()
                        .append(eFormPath).append(File.separator).append("pkzipc.exe")
                        .toString()));

        String sUrl = _requestURL;
        sUrl = StringHelper.replaceAll(sUrl, "eform.offline", "sample_offline_data_fillin.jsp");
        sUrl = sUrl + "?eform_id=" + _eFormID + "&eform_ver=" + _eFormVer;
        URL url = new URL(sUrl);
        InputStream is = url.openStream();
        zh.addFile( new StringBuffer().append(zipBasePackage)
			.append(File.separator).append("eform.hta").toString(), is);
		is.close();


        this.getEFormPageContext();

        // Form files go under <id>_<ver>/<id>/<ver> in the archive, which mirrors the <id>/<ver>
        // layout of the store path they are read from.
        String zipEFormPath = this.getZipEFormPath();
        System.out.println("###zipEFormPath=" + zipEFormPath);

        String eFormStorePath = this.getEFormStorePath();
        System.out.println("###eFormStorePath=" + eFormStorePath);

        // A failure while packing the form files is logged and rethrown as ServletException, so no
        // archive bytes reach the response.
        try {
        	this.analyzePageByFiles(request, eFormStorePath, zipEFormPath, zh);
        } catch (Exception ex) {
			Log.error(ex);
			throw new ServletException(ex);
		}

        // Finishes the archive into baos; the response body below is taken from baos after this
        // call.
        zh.zip();

        // Example download name: WeForm_Offline_Tool_leave_2.zip.
        response.setHeader("Content-disposition", "attachment; filename=\"" +
                "WeForm_Offline_Tool_" + _eFormID +
                "_" + _eFormVer + ".zip" + "\"");

        OutputStream os = response.getOutputStream();
        os.write(baos.toByteArray());
        baos.close();
    }

    /**
     * The base folder of the archive, for example "leave_2".
     */
    private String getZipBasePackage() {
        return new StringBuffer().append(_eFormID).append("_")
            .append(_eFormVer).toString();
    }

    private String getZipEFormPath() {
        String relativePath = this.getZipBasePackage();
        return new StringBuffer().append(relativePath).append(File.separator)
            .append(_eFormID).append(File.separator).append(_eFormVer).toString();
    }

    private String getEFormPageContext() {
        String servletContext = _requestURL;
        servletContext = StringHelper.replaceAll(servletContext, "/eform.offline", "");

        String eFormUrl = new StringBuffer().append(servletContext)
            .append("/").append(_eFormID).append("/")
            .append(_eFormVer).append("/").toString();

        return eFormUrl;
    }

    /**
     * The disk directory of this form version, in the same layout SampleEForm uses for its base
     * path.
     */
    private String getEFormStorePath() {
    	String eFormPath = EFormConfig.getEFormPath();
    	return new StringBuffer().append(eFormPath).append(File.separator)
    		.append(_eFormID).append(File.separator).append(_eFormVer).toString();
    }

    /**
     * Both paths are made canonical, which resolves ".." segments and links, and are then compared
     * as prefixes. The separator is appended to the base so that a sibling directory such as
     * <root>2 does not count as inside <root>.
     */
    private boolean isInsideEFormPath(String path) throws IOException {
        String basePath = new File(EFormConfig.getEFormPath() + File.separator)
            .getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.startsWith(basePath);
    }

    /**
     * Only eform_desc.xml and eform_validate.xsd directly in the store directory are protected.
     * They are matched by their exact absolute path string and are copied into the archive without
     * the JSP-name rewriting.
     */
    private boolean isProtectedFile(File file) {
    	String fileFullPath = file.getAbsolutePath();
    	System.out.println("%%%%%%%%%%%%fileFullPath="+fileFullPath);
    	String eFormStorePath = this.getEFormStorePath();
        if (fileFullPath.equals(new StringBuffer().append(eFormStorePath).append(File.separator)
        	.append("eform_desc.xml").toString())) {
            return true;
        }
        if (fileFullPath.equals(new StringBuffer().append(eFormStorePath).append(File.separator)
            .append("eform_validate.xsd").toString())) {
            return true;
        }
        return false;
    }

    private String getPageContextByRelativePath(String relativePath) {
    	String zipEFormPath = this.getZipEFormPath();
    	String pc = StringHelper.replaceAll(relativePath + File.separator, zipEFormPath + File.separator, this.getEFormPageContext());
    	pc = StringHelper.replaceAll(pc, File.separator, "/");
    	return pc;
    }

    /**
     * Replaces without regard to case. Matches are searched in a lowercased copy while text is
     * copied from the original, and both are cut at the same offset after each match so their
     * indexes stay aligned. Example: ("Open Form.JSP", "form.jsp", "form.htm") gives "Open
     * form.htm". A null source returns null; an empty source, or a null or empty key, returns the
     * source unchanged.
     */
    private static String replaceAllIgnoreCase(String source, String key1, String key2) {
        if (source == null) {
            return null;
        }
        if ("".equals(source)) {
            return source;
        }
        if (key1 == null || "".equals(key1)) {
            return source;
        }

        int keyLength = key1.length();
        String s = source.toLowerCase();
        String k = key1.toLowerCase();
        String rest = source;
        StringBuffer sb = new StringBuffer();
        int index = s.indexOf(k);
        while (index >= 0) {
            sb.append(rest.substring(0, index));
            sb.append(key2);
            rest = rest.substring(index + keyLength, rest.length());
            s = s.substring(index + keyLength, s.length());
            index = s.indexOf(k);
        }
        sb.append(rest);
        return sb.toString();
    }

    /**
     * Walks the whole tree and records only the bare names of files ending in .jsp in any case,
     * without their folders. A name found in two folders is therefore kept once.
     */
    private void collectJspFiles(File fileDir, HashSet jspFileSet, String relativePath, ZipHelper zh) throws IOException {
        File[] files = fileDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File subFile = files[i];

            if (subFile.isDirectory()) {
                String newRelativePath = new StringBuffer().append(relativePath).
                    append(File.separator).append(subFile.getName()).toString();
                this.collectJspFiles(subFile, jspFileSet, newRelativePath, zh);
            } else {
            	String filename = subFile.getName();
            	if(filename.toLowerCase().endsWith(".jsp")){
            		jspFileSet.add(filename);
            	}
            }
        }
    }

    /**
     * Second walk over the same tree, adding each file to the archive under relativePath plus its
     * name.
     */
    private void operateFiles(File fileDir, String relativePath, ArrayList jspFileList, ZipHelper zh) throws Exception {
        File[] files = fileDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File subFile = files[i];

            if (subFile.isDirectory()) {
                String newRelativePath = new StringBuffer().append(relativePath).
                    append(File.separator).append(subFile.getName()).toString();
                this.operateFiles(subFile, newRelativePath, jspFileList, zh);
            }
            else{
        		String filename = subFile.getName();

        		InputStream is = null;
                if(!this.isProtectedFile(subFile)){
                    System.out.println("***********filename="+filename);
                    String html = null;
                    // jsp
                	if(filename.toLowerCase().endsWith(".jsp")){
                		// A JSP is not copied from disk. It is requested from the server at the
                		// URL matching its folder, so the archive holds the rendered output, and
                		// its entry name changes from .jsp to .htm, for example form.jsp to
                		// form.htm.
                		String jspUrl = new StringBuffer().append(this.getPageContextByRelativePath(relativePath))
                			.append(filename).toString();
                        System.out.println("***jsp url="+jspUrl);
                		html = this.getRemotePageString(jspUrl);

                		filename = filename.substring(0, filename.length() - 4) + ".htm";
                	}
                	// html
                	else{
                		is = new FileInputStream(subFile);
                		byte[] bytes = StreamHelper.toByteArray(is);
                		is.close();
                		// ISO-8859-1 maps every byte to one char and back, so binary files and any
                		// page encoding pass through unchanged apart from the replacements below.
                		html = new String(bytes, "ISO-8859-1");
                	}

                	// Every collected JSP name is replaced by its .htm name in every file that is
                	// not protected, so links between pages keep working offline. Names are
                	// matched without folders, so each occurrence of such a name in the text is
                	// rewritten.
                	for(int j=0;j<jspFileList.size();j++){
                		String jspFilename = (String)jspFileList.get(j);
                		String htmFilename = jspFilename.substring(0, jspFilename.length() - 4) + ".htm";
                		html = SampleEFormDownloadOfflineTool
                			.replaceAllIgnoreCase(html, jspFilename, htmFilename);
                	}
                	is = new ByteArrayInputStream(html.getBytes("ISO-8859-1"));
                }else{
                    System.out.println("%%%%%%%ignore parse protected file:"+subFile.getName());
                	is = new FileInputStream(subFile);
                }

                String newRelativePath = new StringBuffer().append(relativePath).
                	append(File.separator).append(filename).toString();
                zh.addFile(newRelativePath, is);

        		is.close();
        	}
        }
    }

    /**
     * Works in two passes. All JSP names are collected first, so the rewrite pass can also fix
     * references in files visited before the JSP they point to.
     */
    private void analyzePageByFiles(HttpServletRequest request, String eFormPath, String relativePath, ZipHelper zh) throws Exception{
    	File rootDir = new File(eFormPath);
    	HashSet jspFileSet = new HashSet();
    	this.collectJspFiles(rootDir, jspFileSet, relativePath, zh);

    	Iterator jspItr = jspFileSet.iterator();
    	ArrayList jspFileList = new ArrayList();
    	while(jspItr.hasNext()){
    		String jspFileName = (String)jspItr.next();
    		jspFileList.add(jspFileName);
    	}

    	this.operateFiles(rootDir, relativePath, jspFileList, zh);
    }

    /**
     * Packs the form by starting from the descriptor's main HTML file and following its links over
     * HTTP, rather than walking the directory.
     */
    private void analyzePageByLinks(HttpServletRequest request,
        String eFormID, int eFormVer, String relativePath, ZipHelper zh) {

        EFormHelper helper = EFormManager.getEFormHelper();
        EForm eForm = helper.getEForm(eFormID, eFormVer);
        EFormDesc eFormDesc = eForm.getEFormDesc();
        String mainHtmlFilename = eFormDesc.eFormHtmlFilename;

        String servletContext = _requestURL;
        servletContext = StringHelper.replaceAll(servletContext, "/eform.offline", "");

        String eFormUrl = new StringBuffer().append(servletContext)
            .append("/").append(eFormID).append("/")
            .append(eFormVer).append("/").append(mainHtmlFilename).toString();

        this.parsePage(eFormUrl, zh, relativePath);
    }

    /**
     * Reads the page's link tags and recurses into each relative link, then stores the page itself
     * under relativePath with its .jsp link tags rewritten. Errors from parsing or fetching are
     * logged rather than thrown, so one bad link does not stop the parent page from being stored.
     */
    private void parsePage(String url, ZipHelper zh, String relativePath) {
        try {
            Parser parser = new Parser(url);

            NodeFilter filter = new NodeClassFilter(LinkTag.class);
            NodeList list = parser.extractAllNodesThatMatch(filter);
            HashMap urlMap = new HashMap();

            // baseContext is the URL up to and including its last slash, so relative links resolve
            // against the page's own folder.
            String baseContext = url.substring(0, url.lastIndexOf(("/")) + 1);
            for (int i = 0; i < list.size(); i++) {
                Node node = list.elementAt(i);

                if (node instanceof LinkTag) {
                    LinkTag tag = (LinkTag) node;
                    if (tag.isJavascriptLink() || tag.isMailLink()) {
                        continue;
                    }

                    String subLinkHtml = tag.toHtml();
                    String subLinkUrl = tag.getAttribute("HREF");
                    if(subLinkUrl==null)continue;

                    if(subLinkUrl.indexOf("?")>=0){
                    	continue;
                    } else if (subLinkUrl.toLowerCase().startsWith("http://")) {
                    	continue;
                    } else {
                    	if(subLinkUrl.toLowerCase().endsWith(".jsp")){
                        	String newSubLinkUrl = null;
                        if (subLinkUrl.indexOf("/") >= 0) {
                        	// Only the extension changes: "b.jsp" becomes "b.htm". When the link
                        	// contains a folder, the substring starts at the last slash, so
                        	// "sub/b.jsp" becomes "/b.htm".
                        	newSubLinkUrl = subLinkUrl.substring(subLinkUrl.lastIndexOf("/"), subLinkUrl.length() - 3) + "htm";
                        } else {
                        	newSubLinkUrl = subLinkUrl.substring(0, subLinkUrl.length() - 3) + "htm";
                        }

                        String newSubLinkHtml =
                        	StringHelper.replaceAll(subLinkHtml, subLinkUrl, newSubLinkUrl);
                        // The whole tag text is mapped to its rewritten text, so the later
                        // replacement touches only that exact tag and not other occurrences of the
                        // URL.
                        urlMap.put(subLinkHtml, newSubLinkHtml);
                    	}
						// 递归
                    	this.parsePage(baseContext + subLinkUrl, zh, relativePath);
                    }
                }
            }

            // 将HTM保存到ZIP
            String pageName = null;
            // Entry name: .jsp pages are stored as .htm, while .htm and .html pages keep their
            // names.
            if(url.toLowerCase().endsWith(".jsp")){
            	pageName = url.substring(url.lastIndexOf("/") + 1, url.length() - 3) + "htm";
            }
            else if(url.toLowerCase().endsWith(".htm")||
            	url.toLowerCase().endsWith(".html")){
            	pageName = url.substring(url.lastIndexOf("/") + 1, url.length());
            }

    		// The page is fetched again as text, and the recorded tag replacements are applied to
    		// that copy.
    		String html = this.getRemotePageString(url);
            Iterator urlItr = urlMap.keySet().iterator();
            while (urlItr.hasNext()) {
                String key = (String) urlItr.next();
                String value = (String) urlMap.get(key);
                html = StringHelper.replaceAll(html, key, value);
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(html.getBytes("ISO-8859-1"));
            zh.addFile(new StringBuffer().append(relativePath)
                    .append(File.separator).append(pageName).toString(), bais);
            bais.close();
        } catch (ParserException pex) {
        	Log.error(pex);
        } catch (IOException ioex) {
        	Log.error(ioex);
        }
    }

    /**
     * Reads the whole response and decodes it as ISO-8859-1, a one-to-one byte mapping, so
     * encoding it back with the same charset restores the original bytes.
     */
    private String getRemotePageString(String sUrl) throws IOException {
        URL url = new URL(sUrl);
        URLConnection uc = url.openConnection();
        InputStream is = uc.getInputStream();
        String html = new String(StreamHelper.toByteArray(is), "ISO-8859-1");
        is.close();
        return html;
    }

    /**
     * Returns the open connection stream; the caller is left to close it.
     */
    private InputStream getRemotePageStream(String sUrl) throws IOException {
        URL url = new URL(sUrl);
        URLConnection uc = url.openConnection();
        InputStream is = uc.getInputStream();
        return is;
    }

    /**
     * Copies recursively. A directory's children get relativePath plus the directory's own name as
     * their path, and a file is added under relativePath as given.
     */
    private void addFile2Zip(ZipHelper zh, File file, String relativePath) throws IOException {
        if (file.isDirectory()) {
            file.mkdirs();
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                this.addFile2Zip(zh, children[i], new StringBuffer().append(relativePath)
                        .append(File.separator).append(file.getName()).toString());
            }
        } else {
            zh.addFile(relativePath, new FileInputStream(file));
        }
    }
}
