/*
 * Servlet that serves an eForm image attachment as a JPEG, optionally scaled to fit a requested
 * width and height. It loads and role-filters the record the same way as the file download servlet
 * and requires read permission. It then decodes the stored bytes with ImageIO and shrinks them
 * with an area-averaging filter that keeps the aspect ratio. The result is drawn onto a white
 * canvas of the requested size and encoded with the com.sun JPEG codec straight into the response.
 */
package wfc.facility.eform4.data;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfc.facility.eform4.eform.DataType;
import wfc.facility.eform4.eform.EForm;
import wfc.facility.eform4.eform.EFormHelper;
import wfc.facility.eform4.eform.EFormManager;
import wfc.facility.eform4.filter.EFormRoleFilter;

/** 供 WEB 用的图片下载工具 */
public class EFormDataDownloadPicture extends HttpServlet {
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		response.setContentType("application/octet-stream; charset=GBK");
		try {
			request.setCharacterEncoding("GBK");
		} catch (Throwable e) {
		}
		
		String eFormID = request.getParameter("eform_id");
		int eFormVer = Integer.parseInt(request.getParameter("eform_ver"));
		String eFormDataID = request.getParameter("eform_data_id");
		String attachmentName = request.getParameter("eform_attachment_name");
		String sWidth = request.getParameter("eform_image_width");
		String sHeight = request.getParameter("eform_image_height");
		// A missing or non-integer size becomes -1, which below means the original dimensions are
		// kept.
		int width = DataType.isInteger(sWidth)? Integer.parseInt(sWidth) : -1;
		int height = DataType.isInteger(sHeight)? Integer.parseInt(sHeight) : -1;
		
		EFormHelper helper = EFormManager.getEFormHelper();
		EForm eForm = helper.getEForm(eFormID, eFormVer);
		EFormData data = eForm.getEFormData(eFormDataID);
		data = EFormRoleFilter.getInstance(request).filter(data);
		EFormDataAttachment attachment = (EFormDataAttachment) data.attachmentMap.get(attachmentName);
		// 至少有读权限才允许下载
		if (attachment != null && attachment.op >= EFormRoleFilter.OP_READ) {
			InputStream is = eForm.getEFormDataAttachment(eFormDataID, attachmentName);
			response.setHeader("Content-disposition", new StringBuffer("inline; filename=\"").append(URLEncoder.encode(attachment.filename, "UTF-8")).append("\"").toString());
			OutputStream os = response.getOutputStream();
			
			// 加工图片
			BufferedImage pic;
			try {
				// The attachment stream is closed whether decoding succeeds or throws.
				pic = ImageIO.read(is);
			} finally {
				is.close();
			}
			Image image;
			// 宽、高缺一时按原尺寸输出
			if (width == -1 || height == -1) {
				image = pic;
				width = image.getWidth(null);
				height = image.getHeight(null);
			} else {
				ImageFilter filter;
				// Scales by the tighter ratio so the whole picture fits: for a 400x200 image into
				// a 100x100 box, 100/400 < 100/200, so the target is width 100 and height
				// 100*200/400+1 = 51.
				if ((double) width / pic.getWidth() < (double) height / pic.getHeight()) {
					filter = new AreaAveragingScaleFilter(width, width * pic.getHeight() / pic.getWidth() + 1);
				} else {
					// Otherwise height is fixed and the width follows; the +1 adds a pixel to the
					// truncated integer division.
					filter = new AreaAveragingScaleFilter(height * pic.getWidth() / pic.getHeight() + 1, height);
				}
				ImageProducer producer = new FilteredImageSource(pic.getSource(), filter);
				image = Toolkit.getDefaultToolkit().createImage(producer);
			}
			// The canvas has the requested box size, not the scaled size, so any unused strip
			// keeps the background.
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.createGraphics();
			// The white fill shows wherever the scaled image is smaller than the box, and
			// TYPE_INT_RGB has no alpha channel.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			// The image is drawn at the top-left corner, not centred.
			g.drawImage(image, 0, 0, null);
			
			// 输出图片
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
			encoder.encode(bi);
			
			os.close();					
		} 
	}
}
