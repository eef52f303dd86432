/*
 * Provides file transfer helpers through a single instance created on first use. One helper saves
 * a stream under a per-user upload directory. Another parses a multipart request and writes its
 * files, and a third streams content back as a download. Upload locations are siblings of a web
 * directory: the stream variant uses Server.fileResourcePath, and the request variant uses the
 * servlet context's real path. The multipart variant takes its size limit from ServletFactory, so
 * web.xml must be readable when it runs.
 */
package cn.obnomex.gcf.base;

import cn.obnomex.gcf.Server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileManager {
	private static FileManager instance;

	private FileManager()
	{
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static FileManager getInstance()
	{
		if(instance == null)
		instance = new FileManager();
		return instance;
	}

	/**
	 * 文件上传处理功能
	 * @param userId 用户编号
	 * @param is 文件二进制流
	 * @param fileName 文件名
	 * @return 所在路径，写入失败时为null
	 */
	public String fileUpload(long userId,InputStream is,String fileName)
	{
		int length;
		// With working directory /srv/app and fileResourcePath "webapp", the parent of
		// /srv/app/webapp is /srv/app, so userId 42 gives /srv/app/upload/42.
		String filepath = new File(Server.fileResourcePath).getAbsoluteFile().getParent()+File.separator + "upload"+File.separator+userId;
		File f = new File(filepath);
		if (!f.exists()) {
			// mkdirs also creates missing parent directories; its result is not checked.
			f.mkdirs();
		}

		try {
			BufferedOutputStream fos = new BufferedOutputStream(
					new FileOutputStream(new File(filepath, fileName)));
			byte[] buffer = new byte[1024];
			// read returns -1 only at end of stream, so a zero-byte read simply loops again.
			while ((length = is.read(buffer)) > -1) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Returns the directory, not the file path; the caller must append fileName itself.
		return filepath;
	}
	
	/**
	 * 基于FileUpload的文件上传功能
	 * @param request 请求
	 * @return 处理结果（上传目录），失败时为null
	 */
	@SuppressWarnings({ "unchecked" })
	public String fileUpload(HttpServletRequest request) {
	 
		String path=request.getServletContext().getRealPath("/");
		DiskFileItemFactory factory=new DiskFileItemFactory();
		// For a real path /srv/app/webapp, File drops any trailing separator, the parent is
		// /srv/app, and uploads go to /srv/app/upload.
		String uploadPath = new File(path).getAbsoluteFile().getParent() + File.separator + "upload";// 上传目录，在网站根目录之外
		File uploadDir = new File(uploadPath);
	
		if (!uploadDir.exists()) {
			// mkdir creates only the last level, so the parent directory must already exist.
			uploadDir.mkdir();
		}
		factory.setRepository(uploadDir);// 设置临时文件目录
		// Items above 1048576 bytes are buffered as temporary files in the upload directory;
		// smaller ones stay in memory.
		factory.setSizeThreshold(1024 * 1024);// 设置文件缓存大小(1M)
		ServletFileUpload upload=new ServletFileUpload(factory);
		upload.setHeaderEncoding("UTF-8");
		// The limit covers the whole request; when it is exceeded, parseRequest throws a
		// FileUploadException and the method returns null.
		upload.setSizeMax(ServletFactory.getInstance().getMaxUploadSize()); // 设置文件大小上限
		try {
			List<FileItem> itList = upload.parseRequest(request);
			for (FileItem item : itList) {
				String k = item.getFieldName();
	         
				if (item.isFormField()) {  //如果是普通表单字段
					// Form fields become request attributes decoded as UTF-8; a later field with
					// the same name overwrites an earlier one.
					request.setAttribute(k, item.getString("UTF-8"));  
				} else {// 如果是文件对象
					// Keeps only the text after the last "\" or "/", so "C:\docs\a.txt" becomes
					// "a.txt"; with neither separator the index is -1 + 1 = 0 and the whole name
					// is kept.
					String fileName = item.getName().substring(
							Math.max(item.getName().lastIndexOf("\\"),
									item.getName().lastIndexOf("/")) + 1);// 获取文件名
					 
					request.setAttribute(k, fileName);
					// A same-named file already in the upload directory is replaced.
					item.write(new File(uploadPath, fileName));// 向目标路径写入文件（文件二进制流）
					System.out.println("上传文件大小：" + item.getSize());
				}
			}
	 
			// Logs every request attribute, including ones set before this method ran.
			Enumeration<String> attrs = request.getAttributeNames();
			while (attrs.hasMoreElements()) {
				String attrName = attrs.nextElement();
				System.out.println(attrName + ":" + request.getAttribute(attrName));
			}
	 
		} catch (FileUploadException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			// Files written before the failure stay on disk.
			return null;
		}
	 
		return uploadPath;
	}
	
	/**
	 * 文件下载处理功能
	 * @param response 应答
	 * @param is 文件二进制流
	 * @param fileName 文件名
	 */
	public void fileDownload(HttpServletResponse response,InputStream is,String fileName)
	{
		int length;
		try {
			OutputStream os = response.getOutputStream();
			
			response.reset();
			// The name is URL-encoded as UTF-8, so "my file.txt" is sent as "my+file.txt".
			response.addHeader("Content-Disposition", "attachment;filename="
				+ URLEncoder.encode(fileName, "utf-8"));
			response.setContentType("application/octet-stream");
			
			byte[] buffer = new byte[1024];
		
			while ((length = is.read(buffer)) > -1) {
				os.write(buffer, 0, length);
			}
			
			os.flush();
			os.close();
			// Closes both the response stream and the caller's stream, so the caller cannot reuse
			// is afterwards.
			is.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
