/*
 * Serves media over HTTP for an authenticated caller. It streams files or returns image bytes from
 * a server path given in the query, stores uploaded multipart files, and starts background jobs
 * for image variant regeneration, image reports and orphaned image removal. Every endpoint exists
 * twice, under an older path and under an /api path, with identical bodies, so a change to one
 * handler should be mirrored in its twin. Each handler first resolves the current thread's Spring
 * Security Authentication to a session id and validates it through RestServiceUtil: the read
 * endpoints do this through requireSession, and the others do it inline and keep the returned
 * Bsession. The content type comes from an explicit type parameter or from the file name's
 * extension, and the upload and job endpoints put either their result or a message in a WrapperDTO
 * body.
 */
package com.mitevan.epim.restservice.controller;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.controller.util.MediaUtil;
import com.mitevan.epim.restservice.controller.util.RepoUtil;
import com.mitevan.epim.restservice.model.WrapperDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EnvironmentManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.logging.Level;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * REST controller for media: file upload and download, image retrieval and
 * image related jobs (variant regeneration, image report, orphaned image deletion).
 * Notes:
 * It is using @ResponseBody to return resource to the user.
 * @Api is used for resource documentation.
 * @ApiImplicitParams and @ApiImplicitParam describe each parameter.
 */
@Api(tags = "Media API")
@RestController
public class MediaController {

	/**
	 * Turns the Authentication taken from the security context into a session id and validates
	 * that id. A RestController is a singleton under Spring's default scope, so this one instance
	 * is shared by every request thread.
	 */
	private RestServiceUtil restUtil = new RestServiceUtil();
	private EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

	private AdminFacade af_ = AdminFacade.getNewInstance();

	/**
	 * Every handler delegates its real work to this helper: extension lookup for downloads, saving
	 * uploads, and starting the three kinds of job.
	 */
	private MediaUtil mediaUtil = new MediaUtil();
	private RepoUtil repoUtil = new RepoUtil();

	/** The log manager. */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

	/** The logger. */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	private ResourceLoader resourceLoader = new DefaultResourceLoader();

	/**
	 * Throws IOException("invalid session") when validateSession returns null for the caller's
	 * session id, and otherwise returns with no value. Checked exceptions other than IOException
	 * are wrapped in an IOException, so the image handlers, which declare only IOException, can
	 * call this. Callers invoke it before opening any file, so a rejected session fails the
	 * request before the disk is touched.
	 */
	private void requireSession() throws IOException {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (restUtil.validateSession(restUtil.getSessionId(auth), null) == null) {
				throw new IOException("invalid session");
			}
		} catch (RuntimeException e) {
			// Runtime exceptions are rethrown as they are; without this clause the general
			// Exception catch below would wrap them too.
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Any other checked exception becomes an IOException with the original as its cause,
			// which matches this method's throws clause.
			throw new IOException(e);
		}
	}

	/**
	 * Download file as attachment or inline.<br>
	 * 
	 * Note: @ResponseBody is used to convert java object back to rest response.
	 * @param fullName
	 *            - full file name
	 * @param imageType
	 *            - type of the file; if empty, the file extension is used
	 * @param downLoad
	 *            true to download as attachment, false to download inline
	 * @return the file content with its headers
	 * @throws Exception
	 */
	@ResponseBody
	@RequestMapping(value = "/files/download", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Deprecated - File download", notes = "Deprecated. Use /api/files/download.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "full file name (c:/download/test.txt)", required = true, dataType = "string", paramType = "query", defaultValue = "") ,
			@ApiImplicitParam(name = "type", value = "File type (gif, jpeg, png).  If it's empty, the file type will be its extension.", required = false, dataType = "string", paramType = "query", defaultValue = "") ,
			@ApiImplicitParam(name = "downLoad", value = "True to download file as attachment. False to download file as inline.", required = false, dataType = "boolean", paramType = "query", defaultValue = "false") })
	public ResponseEntity<InputStreamResource> fileDownLoad(
			@RequestParam(value = "name", required = true) String fullName,
			@RequestParam(value = "type", required = false) String imageType,
			@RequestParam(value = "downLoad", required = false) boolean downLoad) throws Exception {

		// The session is checked before the path is used, so a request without a valid session
		// never opens the file.
		requireSession();
		// The name is used as a server file path exactly as given. A relative name resolves
		// against the process's working directory.
		File file = new File(fullName);

		// The stream is opened before any header work. If the file is missing,
		// FileNotFoundException propagates out of the handler and no response entity is built.
		InputStreamResource resource = new InputStreamResource(new FileInputStream(file));

		HttpHeaders headers = new HttpHeaders();
		MediaType mediaType = null;

		// Only a null or empty type falls back to the extension helper. An explicit type always
		// wins, even when it disagrees with the file's actual extension.
		if ((imageType == null || imageType.length() == 0)) {
			imageType = mediaUtil.getFileExtensionForFileName(fullName);
		}

		// The comparisons ignore case, so a type of "JPEG" and a file "photo.jpg" both end up as
		// image/jpeg. A value that matches none of the branches, such as "txt", reaches the final
		// else.
		if (imageType.equalsIgnoreCase("gif")) {
			mediaType = MediaType.IMAGE_GIF;

		} else if (imageType.equalsIgnoreCase("jpg") || imageType.equalsIgnoreCase("jpeg")) {
			mediaType = MediaType.IMAGE_JPEG;

		} else if (imageType.equalsIgnoreCase("png")) {
			mediaType = MediaType.IMAGE_PNG;

		} else if (imageType.equalsIgnoreCase("pdf")) {
			mediaType = MediaType.parseMediaType("application/pdf");
		} else if (imageType.equalsIgnoreCase("log")) {
			mediaType = MediaType.TEXT_XML;
		} else if (imageType.equalsIgnoreCase("xml")) {
			mediaType = MediaType.APPLICATION_XML;
		} else if (imageType.equalsIgnoreCase("json")) {
			mediaType = MediaType.APPLICATION_JSON;
		} else if (imageType.equalsIgnoreCase("csv")) {
			mediaType = MediaType.parseMediaType("application/csv");
		} else if (imageType.equalsIgnoreCase("zip")) {
			// Zip archives are sent with the generic binary type.
			mediaType = MediaType.APPLICATION_OCTET_STREAM;
		} else {
			// The catch-all for every type not listed above.
			mediaType = MediaType.parseMediaType("application/force-download");
		}

		headers.setContentType(mediaType);

		// A missing downLoad parameter binds to false, because Spring turns an absent primitive
		// boolean into false, so the default is the inline branch.
		if (downLoad) {
			// getName keeps only the last path segment, so "c:/download/test.txt" is sent as
			// filename "test.txt". Content-Length is set only on this attachment branch, from
			// file.length().
			String fileName = file.getName();
			headers.set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			headers.set("charset", "utf-8");
			headers.setContentLength(file.length());

		} else {
			// The inline disposition carries the full name exactly as the caller sent it, not just
			// the last segment, and this branch sets no content length.
			headers.add("Content-Disposition", "inline; filename=\"" + fullName + "\"");
		}

		// The client receives status 201 (CREATED) with the stream and the headers built above.
		return new ResponseEntity<InputStreamResource>(resource, headers, HttpStatus.CREATED);
	}

	/**
	 * Gets image.<br>
	 * 
	 * Note: @ResponseBody is used to convert java object back to rest response.
	 * 
	 * @param fullName
	 *            - full image name
	 * @param imageType
	 *            - type of the image (jpg | jpeg, png)
	 * @return the image bytes with their content type
	 * @throws IOException
	 */

	@ResponseBody
	@RequestMapping(value = "/images", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Deprecated - Get image", notes = "Deprecated. Use /api/images. ")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "full image name", required = true, dataType = "string", paramType = "query", defaultValue = "") ,
			@ApiImplicitParam(name = "type", value = "image type (gif, jpeg, png)", required = false, dataType = "string", paramType = "query", defaultValue = "") })
	public ResponseEntity<byte[]> getImage(@RequestParam(value = "name", required = true) String fullName,
			@RequestParam(value = "type", required = false) String imageType) throws IOException {

		// Validation happens before the file is read, so an invalid session costs no disk access.
		requireSession();

		logger.log(java.util.logging.Level.FINE, "Enter  fullName: " + fullName);

		// The start time feeds the elapsed-time figure in the exit log.
		long start = System.currentTimeMillis();

		byte data[];
		// The whole file is read into one array. try-with-resources closes the file even when
		// readFully throws, for example with EOFException if the file shrinks after its length was
		// taken. A missing file raises FileNotFoundException out of the handler.
		try (RandomAccessFile imageFile = new RandomAccessFile(fullName, "r")) {
			data = new byte[(int) imageFile.length()];
			imageFile.readFully(data);
		}

		HttpHeaders headers = new HttpHeaders();

		MediaType mediaType = null;
		// With no type given, the lower-cased name decides, so "Photo.JPEG" gives image/jpeg. Any
		// other extension, such as ".bmp", leaves mediaType null.
		if (imageType == null || imageType.length() == 0) {
			if (fullName.toLowerCase().endsWith(".gif")) {
				mediaType = MediaType.IMAGE_GIF;

			} else if (fullName.toLowerCase().endsWith(".jpg") || fullName.toLowerCase().endsWith(".jpeg")) {
				mediaType = MediaType.IMAGE_JPEG;

			} else if (fullName.toLowerCase().endsWith(".png")) {
				mediaType = MediaType.IMAGE_PNG;

			}
		} else {
			// The explicit type is appended as it is, with no mapping, so "png" gives image/png
			// while "jpg" gives image/jpg. MediaType.valueOf throws InvalidMediaTypeException for
			// a value that does not parse.
			mediaType = MediaType.valueOf("image/" + imageType);
		}

		headers.setContentType(mediaType);

		// Logged at FINE, so it appears only when that level is enabled for this logger.
		logger.log(java.util.logging.Level.FINE,
				"Exit fullName: " + fullName + ", elapsed time: " + (System.currentTimeMillis() - start));

		// The raw bytes go back with status 201 and the content type chosen above.
		return new ResponseEntity<byte[]>(data, headers, HttpStatus.CREATED);
	}

	/**
	 * File upload.
	 * 
	 * @param uploadfile
	 *            the uploadfile
	 * @return the response entity
	 * @throws Exception
	 *             the exception
	 */
	@RequestMapping(value = "/files/upload", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Deprecated - File upload", notes = "Deprecated. Use /api/files/upload.")
	public ResponseEntity<String> fileUpload(@RequestParam("file") MultipartFile uploadfile) throws Exception {

		// This check runs before any session lookup, so an empty part gets status 200 and this
		// plain message whatever the caller's session.
		if (uploadfile.isEmpty()) {
			return new ResponseEntity<String>("please select a file!", HttpStatus.OK);
		}
		WrapperDTO wrapper = new WrapperDTO();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// The session is resolved inline here rather than through requireSession, because the
		// returned Bsession supplies the user id for the trace below.
		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// この中でファイルのセーブ処理をする。
		mediaUtil.saveUploadedFiles(Arrays.asList(uploadfile));

		// The name reported back is the client-supplied original file name, not a path on the
		// server.
		String originalFileName = uploadfile.getOriginalFilename();

		wrapper.setData(originalFileName);

		// The raw ResponseEntity type lets a WrapperDTO be the body even though the method
		// declares String.
		return new ResponseEntity(wrapper, HttpStatus.OK);
	}

	/**
	 * Start a variant regeneration job<br>
	 * v1
	 * 
	 * @param itemIdList
	 *            - colon separated item ids
	 * @param variantList
	 *            - colon separated variants
	 * @param allItems
	 *            - select all flag
	 * @return Returns Long value representing the jobId for the started job
	 * @throws Exception
	 */
	@RequestMapping(value = "/regenerateVariants", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Deprecated - Start a variant regeneration job", notes = "Deprecated. Use /api/regenerateVariants.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "selectAll", value = "select all flag", required = false, dataType = "string", paramType = "query", defaultValue = "false") ,
			@ApiImplicitParam(name = "itemIds", value = "Colon separated string with item ids", required = false, dataType = "string", paramType = "query") ,
			@ApiImplicitParam(name = "variants", value = "Colon separated string with variant selection", required = true, dataType = "string", paramType = "query") })
	public ResponseEntity<String> regenerateDamVariants(
			@RequestParam(value = "itemIds", required = false) String itemIdList,
			@RequestParam(value = "variants", required = true) String variantList,
			@RequestParam(value = "selectAll", required = false) boolean allItems) throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		// The validated Bsession is later handed to the job starter, which ties the job to this
		// caller.
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		HttpStatus rtnStatus = HttpStatus.OK;

		// Because variants is required, Spring rejects a request that lacks it before this method
		// runs. Only an empty value such as "variants=" gets here, and it returns this message
		// with status 200 and starts no job. itemIds is not checked and may be null.
		if (variantList.isEmpty()) {
			wrapper.setData("item id list and variant id list must by valid");
		} else {
			// A null job id means the helper did not start a job. For example, itemIds "101:102"
			// with selectAll false passes both strings and the flag on unchanged, and the result
			// decides between the job id and "Failure".
			Long jobId = mediaUtil.regenerateImageVariants(itemIdList, variantList, allItems, bs);
			if (jobId != null) {
				wrapper.setData(jobId);
			} else {
				wrapper.setData("Failure");
				// Status 400 is used only when the helper returns no job id. The empty-variants
				// message above keeps status 200.
				rtnStatus = HttpStatus.BAD_REQUEST;
			}

		}
		return new ResponseEntity(wrapper, rtnStatus);

	}

	/**
	 * Start a primary image report job v1
	 * 
	 * @param itemIdList
	 *            - colon separated item ids to use for population of
	 *            report job
	 * @param allItems
	 *            - select all flag
	 * @return Returns a jobId that corresponds to the started job
	 */
	@RequestMapping(value = "/imageReport", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Deprecated - Start an image report job", notes = "Deprecated. Use /api/imageReport. ")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "selectAll", value = "select all flag", required = false, dataType = "string", paramType = "query", defaultValue = "false") ,
			@ApiImplicitParam(name = "itemIds", value = "Colon separated string with item ids", required = false, dataType = "string", paramType = "query")

	})
	public ResponseEntity<String> generateImageReport(
			@RequestParam(value = "itemIds", required = false) String itemIdList,
			@RequestParam(value = "selectAll", required = false) boolean allItems) throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		HttpStatus rtnStatus = HttpStatus.OK;

		// Only an itemIds that is present but empty is rejected. A missing itemIds is null and
		// goes on to the job, so selectAll=true with no itemIds starts a report, while "itemIds="
		// returns the message with status 200.
		if (itemIdList != null && itemIdList.isEmpty()) {
			wrapper.setData("item id list and variant id list must by valid");
		} else {
			// The item ids, the flag and the caller's session go to the report starter, which
			// returns the new job id or null.
			Long jobId = mediaUtil.initiateImageReport(itemIdList, allItems, bs);
			if (jobId != null) {
				wrapper.setData(jobId);
			} else {
				wrapper.setData("Failure");
				rtnStatus = HttpStatus.BAD_REQUEST;
			}
		}
		return new ResponseEntity(wrapper, rtnStatus);
	}

	/**
	 * Start a delete orphaned images job v1
	 * 
	 * @return Returns Long value representing the jobId for the started job
	 * @throws Exception
	 */
	@RequestMapping(value = "/deletedOrphanedImages", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Deprecated - Start a delete orphaned images job", notes = "Deprecated. Use /api/deletedOrphanedImages.")
	public ResponseEntity<String> deleteOrphanedImages() throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		HttpStatus rtnStatus = HttpStatus.OK;
		// The job takes no request input, only the caller's session. A null id becomes "Failure"
		// with status 400.
		Long jobId = mediaUtil.deleteOrphanedImages(bs);
		if (jobId != null) {
			wrapper.setData(jobId);
		} else {
			wrapper.setData("Failure");
			rtnStatus = HttpStatus.BAD_REQUEST;
		}

		return new ResponseEntity(wrapper, rtnStatus);
	}

	/**
	 * Start an image report job v2
	 * 
	 * @param itemIdList
	 *            - colon separated item ids
	 * @param allItems
	 *            - select all flag
	 * @return Returns Long value representing the jobId for the started job
	 * @throws Exception
	 */
	@RequestMapping(value = "/api/imageReport", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Start an image report job", notes = "Start an image report job <br>for item ids if you are sending multiple in then it must be a string of item id's separated by a :")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "selectAll", value = "select all flag", required = false, dataType = "string", paramType = "query", defaultValue = "false") ,
			@ApiImplicitParam(name = "itemIds", value = "Colon separated string with item ids", required = false, dataType = "string", paramType = "query") })
	public ResponseEntity<String> generateImageReportUpdated(
			@RequestParam(value = "itemIds", required = false) String itemIdList,
			@RequestParam(value = "selectAll", required = false) boolean allItems) throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		HttpStatus rtnStatus = HttpStatus.OK;

		// Same rule as the older report endpoint: an empty itemIds is refused, and a missing one
		// is passed on as null.
		if (itemIdList != null && itemIdList.isEmpty()) {
			wrapper.setData("item id list and variant id list must by valid");
		} else {
			// Same call and same result handling as generateImageReport, so the two endpoints stay
			// interchangeable.
			Long jobId = mediaUtil.initiateImageReport(itemIdList, allItems, bs);
			if (jobId != null) {
				wrapper.setData(jobId);
			} else {
				wrapper.setData("Failure");
				rtnStatus = HttpStatus.BAD_REQUEST;
			}
		}
		return new ResponseEntity(wrapper, rtnStatus);
	}

	/**
	 * Start a delete orphaned images job v2
	 * 
	 * @return Returns Long value representing the jobId for the started job
	 * @throws Exception
	 */
	@RequestMapping(value = "/api/deleteOrphanedImages", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Start a delete orphaned images job", notes = "Start a delete orphaned images job")
	public ResponseEntity<String> deleteOrphanedImagesUpdated() throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		HttpStatus rtnStatus = HttpStatus.OK;
		// Identical to deleteOrphanedImages: the job id with status 200, or "Failure" with status
		// 400 when no job starts.
		Long jobId = mediaUtil.deleteOrphanedImages(bs);
		if (jobId != null) {
			wrapper.setData(jobId);
		} else {
			wrapper.setData("Failure");
			rtnStatus = HttpStatus.BAD_REQUEST;
		}

		return new ResponseEntity(wrapper, rtnStatus);
	}

	/**
	 * Start a variant regeneration job<br>
	 * v2
	 * 
	 * @param itemIdList
	 *            - colon separated item ids
	 * @param variantList
	 *            - colon separated variants
	 * @param allItems
	 *            - select all flag
	 * @return Returns Long value representing the jobId for the started job
	 * @throws Exception
	 */
	@RequestMapping(value = "/api/regenerateVariants", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Start a variant regeneration job", notes = "Start a variant regeneration job <br>for item ids if you are sending multiple in then it must be a string of item id's separated by a :<br>for variants if you are sending more than one variant then it must be a string of variants separated by a :")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "selectAll", value = "select all flag", required = false, dataType = "string", paramType = "query", defaultValue = "false") ,
			@ApiImplicitParam(name = "itemIds", value = "Colon separated string with item ids", required = false, dataType = "string", paramType = "query") ,
			@ApiImplicitParam(name = "variants", value = "Colon separated string with variant selection", required = true, dataType = "string", paramType = "query") })
	public ResponseEntity<String> regenerateDamVariantsUpdated(
			@RequestParam(value = "itemIds", required = false) String itemIdList,
			@RequestParam(value = "variants", required = true) String variantList,
			@RequestParam(value = "selectAll", required = false) boolean allItems) throws Exception {
		WrapperDTO wrapper = new WrapperDTO();
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());
		HttpStatus rtnStatus = HttpStatus.OK;

		// An empty variants value returns the message with status 200; a missing one is rejected
		// by Spring before this method runs.
		if (variantList.isEmpty()) {
			wrapper.setData("item id list and variant id list must by valid");
		} else {
			// The same helper call as the older regeneration endpoint, with itemIds passed through
			// unchecked.
			Long jobId = mediaUtil.regenerateImageVariants(itemIdList, variantList, allItems, bs);
			if (jobId != null) {
				wrapper.setData(jobId);
			} else {
				wrapper.setData("Failure");
				rtnStatus = HttpStatus.BAD_REQUEST;
			}

		}
		return new ResponseEntity(wrapper, rtnStatus);

	}

	/**
	 * File upload.
	 * 
	 * @param uploadfile
	 *            the uploadfile
	 * @return the response entity
	 * @throws Exception
	 *             the exception
	 */
	@RequestMapping(value = "/api/files/upload", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "File upload", notes = "Upload an file to server.")
	public ResponseEntity<String> fileUploadUpdated(@RequestParam("file") MultipartFile uploadfile) throws Exception {

		// As in the older upload, an empty part is answered before the session is looked up.
		if (uploadfile.isEmpty()) {
			return new ResponseEntity<String>("please select a file!", HttpStatus.OK);
		}
		WrapperDTO wrapper = new WrapperDTO();

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		String sessionId = restUtil.getSessionId(auth);
		Bsession bs = restUtil.validateSession(sessionId, null);
		logger.log(java.util.logging.Level.FINE, "bsession userId: " + bs.getBuser().getUserId().longValue());

		// Saving is left to MediaUtil; this handler only echoes the original file name back once
		// that call returns without throwing.
		mediaUtil.saveUploadedFiles(Arrays.asList(uploadfile));

		String originalFileName = uploadfile.getOriginalFilename();

		wrapper.setData(originalFileName);

		return new ResponseEntity(wrapper, HttpStatus.OK);
	}

	/**
	 * Gets image.<br>
	 * v2
	 * Note: @ResponseBody is used to convert java object back to rest response.
	 * 
	 * @param fullName
	 *            - full image name
	 * @param imageType
	 *            - type of the image (jpg | jpeg, png)
	 * @return the image bytes with their content type
	 * @throws IOException
	 */

	@ResponseBody
	@RequestMapping(value = "/api/images", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "Get image", notes = "Retrieve an image.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "full image name", required = true, dataType = "string", paramType = "query", defaultValue = "") ,
			@ApiImplicitParam(name = "type", value = "image type (gif, jpeg, png)", required = false, dataType = "string", paramType = "query", defaultValue = "") })
	public ResponseEntity<byte[]> getImageUpdated(@RequestParam(value = "name", required = true) String fullName,
			@RequestParam(value = "type", required = false) String imageType) throws IOException {

		// Through requireSession, any failure surfaces as an IOException, which matches this
		// handler's throws clause.
		requireSession();

		logger.log(java.util.logging.Level.FINE, "Enter  fullName: " + fullName);

		long start = System.currentTimeMillis();

		byte data[];
		// The whole file is loaded into memory and closed on every path, as in getImage.
		try (RandomAccessFile imageFile = new RandomAccessFile(fullName, "r")) {
			data = new byte[(int) imageFile.length()];
			imageFile.readFully(data);
		}

		HttpHeaders headers = new HttpHeaders();

		MediaType mediaType = null;
		// Only the .gif, .jpg/.jpeg and .png extensions are recognised, case-insensitively;
		// anything else leaves the type null.
		if (imageType == null || imageType.length() == 0) {
			if (fullName.toLowerCase().endsWith(".gif")) {
				mediaType = MediaType.IMAGE_GIF;

			} else if (fullName.toLowerCase().endsWith(".jpg") || fullName.toLowerCase().endsWith(".jpeg")) {
				mediaType = MediaType.IMAGE_JPEG;

			} else if (fullName.toLowerCase().endsWith(".png")) {
				mediaType = MediaType.IMAGE_PNG;

			}
		} else {
			// No mapping is applied to the explicit type, so the caller must send a valid image
			// subtype such as "jpeg".
			mediaType = MediaType.valueOf("image/" + imageType);
		}

		headers.setContentType(mediaType);

		logger.log(java.util.logging.Level.FINE,
				"Exit fullName: " + fullName + ", elapsed time: " + (System.currentTimeMillis() - start));

		return new ResponseEntity<byte[]>(data, headers, HttpStatus.CREATED);
	}

	/**
	 * Download file as attachment or inline.<br>
	 * v2
	 * Note: @ResponseBody is used to convert java object back to rest response.
	 * @param fullName
	 *            - full file name
	 * @param imageType
	 *            - type of the file; if empty, the file extension is used
	 * @param downLoad
	 *            true to download as attachment, false to download inline
	 * @return the file content with its headers
	 * @throws Exception
	 */
	@ResponseBody
	@RequestMapping(value = "/api/files/download", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "File download", notes = "Retrieve an file.")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "name", value = "full file name (c:/download/test.txt)", required = true, dataType = "string", paramType = "query", defaultValue = "") ,
			@ApiImplicitParam(name = "type", value = "File type (gif, jpeg, png).  If it's empty, the file type will be its extension.", required = false, dataType = "string", paramType = "query", defaultValue = "") ,
			@ApiImplicitParam(name = "downLoad", value = "True to download file as attachment. False to download file as inline.", required = false, dataType = "boolean", paramType = "query", defaultValue = "false") })
	public ResponseEntity<InputStreamResource> fileDownLoadUpdated(
			@RequestParam(value = "name", required = true) String fullName,
			@RequestParam(value = "type", required = false) String imageType,
			@RequestParam(value = "downLoad", required = false) boolean downLoad) throws Exception {

		// The session is validated before the file is opened.
		requireSession();
		File file = new File(fullName);

		// A missing or unreadable file throws here, before any header is built.
		InputStreamResource resource = new InputStreamResource(new FileInputStream(file));

		HttpHeaders headers = new HttpHeaders();
		MediaType mediaType = null;

		// As in the older download, an explicit type overrides the file's extension.
		if ((imageType == null || imageType.length() == 0)) {
			imageType = mediaUtil.getFileExtensionForFileName(fullName);
		}

		// The same case-insensitive mapping as fileDownLoad; a new type must be added to both
		// chains for the two endpoints to agree.
		if (imageType.equalsIgnoreCase("gif")) {
			mediaType = MediaType.IMAGE_GIF;

		} else if (imageType.equalsIgnoreCase("jpg") || imageType.equalsIgnoreCase("jpeg")) {
			mediaType = MediaType.IMAGE_JPEG;

		} else if (imageType.equalsIgnoreCase("png")) {
			mediaType = MediaType.IMAGE_PNG;

		} else if (imageType.equalsIgnoreCase("pdf")) {
			mediaType = MediaType.parseMediaType("application/pdf");
		} else if (imageType.equalsIgnoreCase("log")) {
			mediaType = MediaType.TEXT_XML;
		} else if (imageType.equalsIgnoreCase("xml")) {
			mediaType = MediaType.APPLICATION_XML;
		} else if (imageType.equalsIgnoreCase("json")) {
			mediaType = MediaType.APPLICATION_JSON;
		} else if (imageType.equalsIgnoreCase("csv")) {
			mediaType = MediaType.parseMediaType("application/csv");
		} else if (imageType.equalsIgnoreCase("zip")) {
			mediaType = MediaType.APPLICATION_OCTET_STREAM;
		} else {
			mediaType = MediaType.parseMediaType("application/force-download");
		}

		headers.setContentType(mediaType);

		// A missing downLoad binds to false, so inline is the default.
		if (downLoad) {
			String fileName = file.getName();
			// Only the last path segment is exposed as the attachment file name.
			headers.set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			headers.set("charset", "utf-8");
			headers.setContentLength(file.length());

		} else {
			// The inline header repeats the caller's full path string.
			headers.add("Content-Disposition", "inline; filename=\"" + fullName + "\"");
		}

		// Status 201 with the file stream as the body, as in the older endpoint.
		return new ResponseEntity<InputStreamResource>(resource, headers, HttpStatus.CREATED);
	}

}
