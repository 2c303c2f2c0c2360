/*
 * Describes this provider's credential form as JSON. getCreateFormFields collects three field
 * descriptors, each built by its own helper, into an array and serializes it to a string. Only the
 * LLM category is declared. The version comes from a shared message bundle rather than a literal.
 */
package org.prinevik.ai.config.provider;

import java.util.Collections;
import java.util.List;

import org.prinevik.ai.config.CentralConfig;
import org.prinevik.ai.config.config.AIConfigProviderAbstract;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Config provider for AWS Bedrock LLM service.
 * Requires AWS Access Key and Secret Key for authentication; Region is optional.
 */
public class AWSBedrockConfigProvider extends AIConfigProviderAbstract {

    @Override
    public String getProviderName() {
        return "AWS Bedrock";
    }

    @Override
    public String getName() {
        return "AWSBedrock";
    }

    @Override
    public List<String> getSupportedCategories() {
        return Collections.singletonList("LLM");
    }

    @Override
    public String getCreateFormFields() {
        JSONArray fields = new JSONArray();
        fields.put(buildAwsAccessKeyField());
        fields.put(buildAwsSecretKeyField());
        fields.put(buildAwsRegionField());
        // JSONArray keeps insertion order, so the form lists access key, secret key, then region;
        // reordering these calls reorders the fields.
        return fields.toString();
    }

    private JSONObject buildAwsAccessKeyField() {
        JSONObject field = new JSONObject();
        field.put("name", "awsAccessKey");
        field.put("type", "text");
        field.put("label", "AWS Access Key ID");
        field.put("placeholder", "Enter AWS Access Key ID");
        field.put("required", true);
        return field;
    }

    private JSONObject buildAwsSecretKeyField() {
        JSONObject field = new JSONObject();
        field.put("name", "awsSecretKey");
        // Typed "password", unlike the other two fields, which are "text".
        field.put("type", "password");
        field.put("label", "AWS Secret Access Key");
        field.put("placeholder", "Enter AWS Secret Access Key");
        field.put("required", true);
        return field;
    }

    private JSONObject buildAwsRegionField() {
        JSONObject field = new JSONObject();
        field.put("name", "awsRegion");
        field.put("type", "text");
        field.put("label", "AWS Region");
        field.put("placeholder", "e.g., us-east-1");
        // Region is the only one of the three fields flagged as not required.
        field.put("required", false);
        return field;
    }

    @Override
    public String getVersion() {
        // Reads the "centralConfig.version" key from the CentralConfig message bundle, so the
        // version follows that bundle, not this class.
        return AppPluginUtil.getMessage("centralConfig.version", CentralConfig.class.getName(), "config/messages/CentralConfig");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }
}
