/*
 * Loads files from a configured source (an app resource, a server path, a form upload field or a
 * URL) and appends each one to the conversation as a file message. generate picks the loader from
 * the "source" property, and each loader returns a map from an open InputStream to a content type
 * guessed from the file name. With fileType "PDF", every stream is rendered page by page into JPEG
 * streams. With "IMAGE_PDF", only entries typed application/pdf are rendered and the rest pass
 * through unchanged. After either conversion the message type becomes IMAGE, and on any failure
 * generate closes the streams in the map it holds before rethrowing.
 */
package org.prinevik.ai.agent.lib;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.prinevik.ai.agent.AgentBuilder;
import org.prinevik.ai.agent.model.AgentException;
import org.prinevik.ai.agent.model.AgentLLM;
import org.prinevik.ai.agent.model.AgentPromptAbstract;
import org.prinevik.ai.agent.model.LLMConfig;
import org.prinevik.ai.agent.model.Message;
import org.prinevik.ai.agent.model.Messages;
import org.prinevik.ai.agent.model.Traceable;
import org.prinevik.ai.agent.utils.ImageUtils;
import org.prinevik.apps.app.dao.AppResourceDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.AppResource;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppResourceUtil;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FileUtil;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.workflow.model.WorkflowAssignment;

public class FileAgentPrompt extends AgentPromptAbstract {

    @Override
    public String getName() {
        return "FileAgentPrompt";
    }

    @Override
    public String getVersion() {
        // The version text comes from the message bundle registered under AgentBuilder's class
        // name, not this class.
        return AppPluginUtil.getMessage("agentBuilder.version", AgentBuilder.class.getName(), "agent/messages/agentPlugins");

    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        //support i18n
        return AppPluginUtil.getMessage(getName() + ".label", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getDescription() {
        //support i18n
        return AppPluginUtil.getMessage(getName() + ".desc", getClassName(), "agent/messages/agentPlugins");
    }

    @Override
    public String getPropertyOptions() {
        // The path is built from getName, so renaming getName changes which properties JSON file
        // is looked up.
        return AppUtil.readPluginResource(getClassName(), "/agent/properties/" + getName() + ".json", null, false, "agent/messages/agentPlugins");
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-file\"></i>";
    }


    @Override
    public String getInfoTemplate() {
        // This reuses the beanshellprompt.purpose message key for the label, while
        // ${properties.purpose} is filled from this element's purpose property.
        String purpose = AppPluginUtil.getMessage("beanshellprompt.purpose", getClassName(), "agent/messages/agentPlugins");
        return "<div>"
                + "<dl><dt>" + purpose + "</dt><dd>${properties.purpose}</dd></dl>"
                + "</div>";
    }

    @Traceable
    @Override
    public void generate(AgentLLM llm, LLMConfig config, Messages messages) throws AgentException {
        String source = getPropertyString("source");
        String type = getPropertyString("fileType");
        String purpose = getPropertyString("purpose");

        Map<InputStream, String> ins = null;
        try {
            // An unrecognised source leaves ins null, so nothing is added and no error is raised.
            switch (source) {
                case "app":
                    ins = getAppResource();
                    break;
                case "system":
                    ins = getSystemFile();
                    break;
                case "form":
                    ins = getFormUploadFile();
                    break;
                case "url":
                    ins = getUrlFile();
                    break;
                default:
                    break;
            }

            if (ins != null && !ins.isEmpty()) {
                // Conversion only runs when the loader found at least one stream, because the
                // surrounding check skips empty or null maps.
                if ("PDF".equals(type)) {
                    ins = convertPDFToImages(ins);
                    // The type is reset so that FileType.valueOf below receives IMAGE rather than
                    // the PDF option name.
                    type = Message.FileType.IMAGE.toString();
                } else if ("IMAGE_PDF".equals(type)) {
                    ins = convertMixedToImages(ins);
                    type = Message.FileType.IMAGE.toString();
                }
                if (ins != null && !ins.isEmpty()) {
                    // Keys are InputStreams, which compare by identity, so each stream stays a
                    // separate entry. Rendered pages keep their page order, while the order of
                    // separate source files is unspecified.
                    for (Map.Entry<InputStream, String> in : ins.entrySet()) {
                        // msgRole and type must exactly match constants of Message.Role and
                        // Message.FileType. Otherwise valueOf throws, which the catch below turns
                        // into an AgentException.
                        messages.add(new Message(Message.Role.valueOf(getPropertyString("msgRole")), purpose, Message.FileType.valueOf(type), in.getKey(), in.getValue()));
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "");
            // ins may already be the converted map at this point, so only the streams it currently
            // holds are closed here.
            if (ins != null) {
                for (InputStream in : ins.keySet()) {
                    try {
                        // Close failures are ignored so that the original exception is the one
                        // rethrown.
                        in.close();
                    } catch (Exception ex) {
                    }
                }
            }
            throw new AgentException(e.getLocalizedMessage());
        }
    }

    protected Map<InputStream, String> getAppResource() throws FileNotFoundException {
        Map<InputStream, String> ins = new HashMap();
        String fileName = getPropertyString("appResorce");
        if (!fileName.isEmpty()) {
            AppResourceDao appResourceDao = (AppResourceDao) AppUtil.getApplicationContext().getBean("appResourceDao");
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            // The file is located by app id, version string and resource name, giving at most one
            // entry.
            AppResource f = appResourceDao.loadById(fileName, appDef);
            File file = AppResourceUtil.getFile(appDef.getAppId(), appDef.getVersion().toString(), fileName);
            if (file != null && file.exists()) {
                ins.put(new FileInputStream(file), guessContentType(fileName));
            }
        }
        return ins;
    }

    protected Map<InputStream, String> getFormUploadFile() throws IOException {
        Map<InputStream, String> ins = new HashMap();
        String formDefId = getPropertyString("formDefId");
        String fieldId = getPropertyString("fieldId");
        if (!formDefId.isEmpty() && !fieldId.isEmpty()) {

            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            WorkflowAssignment wfAssignment = (WorkflowAssignment) getProperty("workflowAssignment");

            String primaryKey = getPropertyString("recordId");
            // Without an explicit recordId, the record key falls back to the origin process id of
            // the current workflow assignment.
            if (primaryKey.isEmpty() && wfAssignment != null) {
                AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                primaryKey = appService.getOriginProcessId(wfAssignment.getProcessId());
            }

            //load form
            AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
            FormData formData = new FormData();
            formData.setPrimaryKeyValue(primaryKey);
            // The form is loaded with a FormData carrying the primary key, so the field value
            // below is read from that record.
            Form loadForm = appService.viewDataForm(appDef.getId(), appDef.getVersion().toString(), formDefId, null, null, null, formData, null, null);

            //load element
            Element el = FormUtil.findElement(fieldId, loadForm, formData);
            String value = FormUtil.getElementPropertyValue(el, formData);
            // A value containing download URLs is treated as HTML with embedded images, and the
            // uploaded file names are pulled out of it instead.
            if (value.contains("/web/client/app/") && value.contains("/form/download/")) {
                value = retrieveFileNames(value, appDef.getAppId(), formDefId, primaryKey);
            }
            if (value != null && !value.isEmpty()) {
                // Several uploads are stored as a semicolon-separated list, so "a.png;;b.png"
                // yields two lookups and skips the empty segment.
                String[] values = value.split(";");
                for (String v : values) {
                    if (!v.isEmpty()) {
                        File file = FileUtil.getFile(v, loadForm, primaryKey);
                        if (file != null && file.exists()) {
                            ins.put(new FileInputStream(file), guessContentType(file.getName()));
                        }
                    }
                }
            }
        }
        return ins;
    }

    protected Map<InputStream, String> getSystemFile() throws FileNotFoundException {
        Map<InputStream, String> ins = new HashMap();
        String filePath = getPropertyString("filePath");
        if (!filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                ins.put(new FileInputStream(file), guessContentType(file.getName()));
            }
        }
        return ins;
    }

    /**
     * This always returns exactly one entry. An unparsable url property throws
     * MalformedURLException, which generate reports as an AgentException.
     */
    protected Map<InputStream, String> getUrlFile() throws MalformedURLException, IOException {
        Map<InputStream, String> ins = new HashMap();

        URL url = new URL(getPropertyString("url"));
        ins.put(url.openStream(), guessContentType(url.getFile()));
        return ins;
    }

    protected String retrieveFileNames(String content, String appId, String formId, String primaryKey) {
        Set<String> values = new HashSet();
        // App, form and record ids are regex-escaped so their characters match literally. For
        // example, with app1/f1/123 the tag <img
        // src=".../web/client/app/app1/form/download/f1/123/pic.png."> captures pic.png, the text
        // before the final dot that precedes the closing quote.
        String regex = "<img[^>]*src=\"[^\"]*/web/client/app/"
                + StringUtil.escapeRegex(appId)
                + "/form/download/"
                + StringUtil.escapeRegex(formId)
                + "/"
                + StringUtil.escapeRegex(primaryKey)
                + "/([^\"]*)\\.\"[^>]*>";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            String fileName = matcher.group(1);
            values.add(fileName);
        }
        // The HashSet drops duplicate names but gives no fixed order. With no match the result is
        // an empty string, which the caller's isEmpty check skips.
        return String.join(";", values);
    }

    protected Map<InputStream, String> convertPDFToImages(Map<InputStream, String> ins) throws IOException {
        // A LinkedHashMap keeps each document's pages in render order, one JPEG stream per page.
        Map<InputStream, String> newIns = new LinkedHashMap();
        for (InputStream in : ins.keySet()) {
            // PDDocument is closed by try-with-resources, and the finally block also closes the
            // source stream, so callers must not reuse the input map's streams.
            try (PDDocument document = PDDocument.load(in)) {
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                for (int page = 0; page < document.getNumberOfPages(); ++page) {
                    // At 300 DPI an A4 page renders to about 2480x3508 pixels, which is why the
                    // image is then passed to resizeImageIfNeeded with a limit of 2000.
                    BufferedImage bim = pdfRenderer.renderImageWithDPI(page, 300, ImageType.RGB);
                    BufferedImage image2 = ImageUtils.resizeImageIfNeeded(bim, 2000);
                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        // Write the BufferedImage to the ByteArrayOutputStream in JPEG format
                        ImageUtils.writeWithoutCache(image2, "jpeg", baos);

                        // Convert the ByteArrayOutputStream to a ByteArrayInputStream for placing onto the Map
                        newIns.put(new ByteArrayInputStream(baos.toByteArray()), "image/jpeg");
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return newIns;
    }

    protected Map<InputStream, String> convertMixedToImages(Map<InputStream, String> ins) throws IOException {
        Map<InputStream, String> pdfIns = new HashMap();
        Map<InputStream, String> imageIns = new HashMap();

        // Separate PDFs from other files
        for (Map.Entry<InputStream, String> entry : ins.entrySet()) {
            String contentType = entry.getValue();
            // Only the exact type application/pdf is rendered. Names with an unrecognised
            // extension get "" from guessContentType and are passed through as images.
            if ("application/pdf".equals(contentType)) {
                pdfIns.put(entry.getKey(), contentType);
            } else {
                imageIns.put(entry.getKey(), contentType);
            }
        }

        Map<InputStream, String> newIns = new LinkedHashMap();
        // Convert PDFs to images using existing convertPDFToImages method
        if (!pdfIns.isEmpty()) {
            // Rendered PDF pages come first, followed by the non-PDF streams, whose order among
            // themselves is unspecified.
            newIns.putAll(convertPDFToImages(pdfIns));
        }

        // Add non-PDF files (assuming they are already images)
        newIns.putAll(imageIns);

        return newIns;
    }

    protected String guessContentType(String filename) {
        String contentType = URLConnection.guessContentTypeFromName(filename);
        // Returning "" instead of null lets callers compare or store the type without a null
        // check.
        return contentType != null ? contentType : "";
    }

}
