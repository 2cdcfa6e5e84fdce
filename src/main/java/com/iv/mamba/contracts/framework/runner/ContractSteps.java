/*
 * Drives one API contract check per call: it builds an HTTP request from configuration keyed by
 * the contract name, sends it, asserts on the status and on declared validation rules, stores
 * extracted fields as thread-local global variables, and writes the response body to a JSON file.
 * In the validate run group the freshly written actual file is then compared leniently with the
 * baseline file for the same contract, skipping configured ignore fields. In any other group the
 * written file becomes that baseline. Thread-local globals carry data between contracts, so values
 * extracted from one response fill {{name}} placeholders in later bodies, headers and URLs. The
 * ignore-field list is instance state set while the request is built and read during comparison,
 * so a request must be built before validate is called.
 */
package com.iv.mamba.contracts.framework.runner;

import com.iv.mamba.contracts.framework.filters.Extract;
import com.iv.mamba.contracts.framework.filters.Validations;
import com.iv.mamba.contracts.framework.models.ApiResponse;
import com.iv.mamba.contracts.framework.models.ContractAnnotationData;
import com.iv.mamba.contracts.framework.models.ThreadLocalManager;
import com.iv.mamba.contracts.framework.models.ValidationRule;
import com.iv.mamba.contracts.framework.utils.ConfigurationReader;
import com.iv.mamba.contracts.framework.utils.Method;
import com.iv.mamba.contracts.framework.utils.RunGroup;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.netty.util.internal.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import net.thucydides.core.annotations.Step;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Assert;
import org.skyscreamer.jsonassert.Customization;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.skyscreamer.jsonassert.comparator.CustomComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Holds one HTTP client and the ignore-field list of the contract most recently built; runTest is
 * the public entry point and routes through build.
 */
@SuppressWarnings("deprecation")
public class ContractSteps {
    private static final Logger log = LoggerFactory.getLogger(ContractSteps.class);
    /**
     * Replaced on every request build with the default ignore fields plus the contract's own;
     * validate reads it, so it reflects the last contract built by this instance.
     */
    private List<Customization> ignoreFieldsList = new ArrayList<>();
    /**
     * Created once in the constructor and closed in the finally block of build.
     */
    private CloseableHttpClient httpclient = null;

    /**
     * Seeds the current thread's global variables from configuration and the run group, loads the
     * include and exclude filters for that group, then builds the HTTP client, with timeouts when
     * timeoutInSecs is configured.
     */
    public ContractSteps() {
        //
        // GLOBAL DATA LOADED AS IS.
        //
        Object globalData = ConfigurationReader.getProperty("global-data");
        // global-data is expected to be a map; each value is stored as its string form, so numbers
        // and booleans become text usable in placeholder substitution.
        if (!StringUtils.isEmpty(globalData)) {
            Map<String, Object> globalDataMaps = (Map<String, Object>) globalData;
            globalDataMaps.forEach((key, value) -> {
                ThreadLocalManager.globalVariables.get().put(key, value.toString());
            });
        }

        // Written after the global-data copy, so a runGroup entry in global-data is overwritten by
        // the resolved group.
        ThreadLocalManager.globalVariables.get().put("runGroup", getRunGroup());

        loadIncludeExcludeInThreadLocal(ThreadLocalManager.globalVariables.get().get("runGroup"));

        Object timeoutInSecs = ConfigurationReader.getProperty("timeoutInSecs");
        if (!StringUtils.isEmpty(timeoutInSecs)) {
            // The configured seconds become milliseconds for all three timeouts, for example 30
            // gives 30000 ms for connecting, for getting a pooled connection and for reading the
            // socket. A non-numeric value throws NumberFormatException from the constructor.
            int timeout = Integer.parseInt(timeoutInSecs.toString());
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(timeout * 1000)
                    .setConnectionRequestTimeout(timeout * 1000)
                    .setSocketTimeout(timeout * 1000).build();
            httpclient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();


        } else {
            httpclient = HttpClients.createDefault();

        }
    }


    /**
     * The system property takes precedence over configuration, with "validate" as the fallback when
     * neither is set.
     */
    private String getRunGroup() {
        String runGroup = System.getProperty("runGroup");
        if (org.apache.commons.lang3.StringUtils.isBlank(runGroup)) {
            runGroup = java.util.Objects.toString(ConfigurationReader.getProperty("runGroup"), null);
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(runGroup)) {
            runGroup = RunGroup.validate.name();
        }
        return runGroup;
    }

    /**
     * Keys are prefixed with the run group, so with group validate the test-case include list
     * comes from validate.execute.testcase.include.
     */
    private void loadIncludeExcludeInThreadLocal(String runGroup) {

        // --------------------------
        // Include/exclude filters specific to the current run group
        // --------------------------
        ThreadLocalManager.includedTestCase.set(getPropertiesAsList(runGroup + ".execute.testcase.include"));
        ThreadLocalManager.excludedTestCase.set(getPropertiesAsList(runGroup + ".execute.testcase.exclude"));
        ThreadLocalManager.includedFeatures.set(getPropertiesAsList(runGroup + ".execute.feature.include"));
        ThreadLocalManager.excludedFeatures.set(getPropertiesAsList(runGroup + ".execute.feature.exclude"));

    }

    /**
     * A single string value becomes a one-element list, a list value is returned as it is, and an
     * absent property returns null rather than an empty list.
     */
    private List<String> getPropertiesAsList(String property) {


        List<String> propertyList = new ArrayList<>();
        Object listObj = ConfigurationReader.getProperty(property);
        if (listObj != null && listObj instanceof String) {
            propertyList.add(listObj.toString());
        } else {
            propertyList = (List<String>) listObj;
        }

        return propertyList;


    }


    /**
     * Only the validate group compares against the baseline after the response file is written;
     * every other group just records the response into the baseline folder.
     */
    @Step
    public void runTest(ContractAnnotationData annotationData) throws IOException, ParseException, JSONException {
        // If The Environment = baseline , then skip validation
        String runGroup = ThreadLocalManager.globalVariables.get().get("runGroup");
        if (runGroup.equals(RunGroup.validate.name())) {
            build(annotationData, true);
        } else {
            build(annotationData);
        }

    }

    /**
     * Turns each extract entry of the form name:path into a map entry, for example id:$.data.id
     * maps id to $.data.id. A null annotation gives an empty map; an entry without a colon throws
     * ArrayIndexOutOfBoundsException, text after a second colon is dropped, and a repeated name
     * keeps the last path.
     */
    private Map<String, String> getExtractInfoAsMap(Extract info) {
        Map<String, String> parsedFieldsMap = new HashMap<>();
        String[] fieldsTobeExtracted = null;

        if (null != info && info.extractField()!= null) {
            fieldsTobeExtracted = info.extractField();
            for (int i = 0; i < fieldsTobeExtracted.length; i++) {
                String fieldName = fieldsTobeExtracted[i].split(":")[0];
                String fieldPath = fieldsTobeExtracted[i].split(":")[1];
                parsedFieldsMap.put(fieldName, fieldPath);
            }
        }

        return parsedFieldsMap;
    }

    /**
     * Returns null when there are no validations, which validateFields treats as nothing to check;
     * otherwise one rule per string, in the same order.
     */
    private ValidationRule[] getValidationRules(Validations validations) {
        ValidationRule[] validationRules = null;

        if (null != validations && validations.rules()!= null) {
            String[] rules = validations.rules();
            validationRules = new ValidationRule[rules.length];
            for (int i = 0; i < rules.length; i++) {
                // A rule is split on single spaces into path, condition and value, for example
                // "$.id eq 5". A missing part is left unset, as the value of "$.id ex", and a value
                // that contains spaces is truncated.
                String[] splitted = rules[i].split(" ");
                ValidationRule vr = new ValidationRule();
                if(splitted[0] != null && !splitted[0].trim().isEmpty())
                    vr.setJsonPath(splitted[0].trim());
                if(splitted.length > 1 && splitted[1] != null && !splitted[1].trim().isEmpty())
                    vr.setCondition(splitted[1].trim());
                if(splitted.length > 2 && splitted[2] != null && !splitted[2].trim().isEmpty())
                    vr.setValue(splitted[2].trim());

                validationRules[i] = vr;
            }
        }

        return validationRules;
    }

    /**
     * Merges the extracted values into the thread's global variables, overwriting same-named
     * entries, so later request bodies, headers and URLs can use them as {{name}} placeholders.
     */
    public void extractField(String json, Extract info) {

        Map<String, String> extractInfoMap = getExtractInfoAsMap(info);
        Map<String, String> extractFieldValueMap = parseFields(json, extractInfoMap);
        ThreadLocalManager.globalVariables.get().putAll(extractFieldValueMap);
    }

    /**
     * Wraps one path in a single-entry map under a fixed key to reuse parseFields; the result is
     * null when the read fails, because parseFields then leaves the key out.
     */
    private String parseField(String json, String fieldPath) {
        Map<String, String> fieldsMap = new HashMap<>();
        fieldsMap.put("key", fieldPath);
        Map<String, String> parsedFieldValueMap = parseFields(json, fieldsMap);
        return parsedFieldValueMap.get("key");
    }

    /**
     * Fields are read in HashMap order; the first parse or read failure is logged and ends the
     * loop, so the result holds only the fields read before it.
     */
    private Map<String, String> parseFields(String json, Map<String, String> fieldsMap) {
        Map<String, String> parsedFieldValueMap = new HashMap<>();
        try {
            DocumentContext jsonContext = JsonPath.parse(json);
            Iterator<String> fieldsMapKeys = fieldsMap.keySet().iterator();

            fieldsMapKeys.forEachRemaining(fieldName -> {
                String fieldPath = fieldsMap.get(fieldName);
                log.info("Retrieving=" + fieldName + ":" + fieldPath);
                // Paths not starting with $ are made root-relative, for example errors[0].message
                // becomes $.errors[0].message.
                if (StringUtils.hasText(fieldPath) && fieldPath.indexOf('$') != 0) {
                    fieldPath = "$." + fieldPath;
                }
                // Any JSON value is stored as its toString form, so objects and arrays are kept as
                // text.
                String fieldValue = jsonContext.read(fieldPath).toString();
                parsedFieldValueMap.put(fieldName, fieldValue);
            });
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return parsedFieldValueMap;
    }

    /**
     * The contract name falls back to service.api.scenario and its dots become underscores, so for
     * contract svc.api.happy the validate group gives the root, the actual folder and
     * svc_api_happy_actual.json joined by slashes, and any other group gives the root, the
     * baseline folder and svc_api_happy_baseline.json.
     */
    private String getFilePath(ContractAnnotationData annotationData, String runGroup) {
        String contractName = annotationData.getContractInfo().contractName();
        if (StringUtil.isNullOrEmpty(contractName)) {
            contractName = annotationData.getContractInfo().serviceName() + "." + annotationData.getContractInfo().apiName() + "." + annotationData.getContractInfo().scenarioName();
        }
        // root-folder names a system property whose value is the root directory, so both the
        // configuration entry and that system property must be set.
        String rootFolder = System.getProperty(ConfigurationReader.getProperty("root-folder").toString());
        String baselineFolder = ConfigurationReader.getProperty("baseline-folder").toString();
        String actualFolder = ConfigurationReader.getProperty("actual-folder").toString();
        String filePath = null;
        if (runGroup.equals(RunGroup.validate.name())) {
            filePath = new StringBuilder(rootFolder).append("/").append(actualFolder).append("/")
                    .append(contractName.replace(".", "_")).append("_").append("actual").append(".json")
                    .toString();
        } else {
            filePath = new StringBuilder(rootFolder).append("/").append(baselineFolder).append("/").append(contractName.replace(".", "_"))
                    .append("_").append("baseline").append(".json")
                    .toString();
        }
        log.info("Filepath:" + filePath);
        return filePath;
    }

    /**
     * Assembles the request from properties under the contract name: body, uri, method, url,
     * header and ignoreFields. Placeholders in the body, header values and full URL are filled
     * from globals, and as a side effect ignoreFieldsList is reset for this contract.
     */
    private HttpUriRequest getHttpRequestUri(ContractAnnotationData annotationData) throws UnsupportedEncodingException {
        String contractName = annotationData.getContractInfo().contractName();
        if (StringUtil.isNullOrEmpty(contractName)) {
            contractName = annotationData.getContractInfo().serviceName() + "." + annotationData.getContractInfo().apiName() + "." + annotationData.getContractInfo().scenarioName();
        }
        String rootKey = contractName;
        String requestBody = new StringBuilder(rootKey).append(".").append("body").toString();
        String requestMethod = null;
        String apiBaseUrl = null;
        // A missing body reads as an empty string, which still becomes the entity for POST and
        // PUT.
        requestBody = readProperty(requestBody).toString();
        requestBody = updatedBody(requestBody);
        String requestUri = new StringBuilder(rootKey).append(".").append("uri").toString();
        String baseUrl = null;


        try {
            requestMethod = readProperty(new StringBuilder(rootKey).append(".").append("method").toString());
            apiBaseUrl = readProperty(new StringBuilder(rootKey).append(".").append("url").toString());
            // A contract-specific url wins over default-base-url; readProperty returns an empty
            // string for missing keys, which hasText treats as absent.
            baseUrl = StringUtils.hasText(apiBaseUrl) ? apiBaseUrl : readProperty("default-base-url");
            ignoreFieldsList = getIgnoreFields(readProperty(new StringBuilder(rootKey).append(".").append("ignoreFields").toString()));

        } catch (Exception e) {
            ignoreFieldsList = getIgnoreFields("");

        }

        // Read Header
        //Default request headers
        Map<String, String> requestHeadersMap = new HashMap<>((Map<String, String>) ConfigurationReader.getProperty("default-request-header"));
        // Individual Api specific request headers

        String headerProp = readProperty(new StringBuilder(rootKey).append(".").append("header").toString());
        // The header property is a comma-separated list of name:value pairs, for example
        // Accept:text/plain,X-Cart:{{cartId}}, and these override default headers with the same
        // name. A pair without a colon throws, and a value containing a colon is cut at it.
        if (!StringUtil.isNullOrEmpty(headerProp)) {
            String[] headerMapsArr = headerProp.split(",");
            for (String headerMap : headerMapsArr) {
                String[] header = headerMap.split(":");
                String hKey = header[0];
                String hValue = header[1];
                requestHeadersMap.put(hKey, hValue);
            }
        }
        // Placeholders in header values are filled only after defaults and per-contract headers
        // are merged; replacing the value of an existing key does not change the map's structure,
        // so it is done inside forEach.
        requestHeadersMap.forEach((k, v) -> {
            requestHeadersMap.replace(k, v, updatedBody(v));
        });

        Object uriProp = ConfigurationReader.getProperty(requestUri);
        String uri = "";
        if (!StringUtils.isEmpty(uriProp)) {
            uri = uriProp.toString();
        }

        // Base URL and uri are joined with no separator, so one of them must supply the slash;
        // placeholders are filled after joining, so both parts may use them.
        String completeUrl = updatedBody(baseUrl + updatedRequestUri(uri, annotationData));

        // A blank method defaults to POST. POST and PUT carry the body as a string entity, while
        // GET sends headers only.
        if (!StringUtils.hasText(requestMethod) || requestMethod.equalsIgnoreCase(Method.POST.name())) {


            HttpPost httpPost = new HttpPost(completeUrl);
            log.info("adding header");
            log.info("===============================");
            requestHeadersMap.forEach((k, v) -> {
                log.info(k + ":" + v);
                httpPost.addHeader(k, v);
            });

            log.info("===============================");
            log.info("Setting Requestbody:");
            log.info(requestBody);
            log.info("===============================");

            HttpEntity requestEntity = new StringEntity(requestBody);
            httpPost.setEntity(requestEntity);
            return httpPost;
        }
        if (requestMethod.equalsIgnoreCase(Method.GET.name())) {
            HttpGet httpGet = new HttpGet(completeUrl);
            requestHeadersMap.forEach((k, v) -> {
                httpGet.addHeader(k, v);
            });
            return httpGet;
        }
        if (requestMethod.equalsIgnoreCase(Method.PUT.name())) {
            HttpPut httpPut = new HttpPut(completeUrl);
            requestHeadersMap.forEach((k, v) -> {
                httpPut.addHeader(k, v);
            });
            HttpEntity requestEntity = new StringEntity(requestBody);
            httpPut.setEntity(requestEntity);
            return httpPut;
        }
        // Methods other than POST, GET and PUT produce no request.
        return null;
    }

    /**
     * When any extract entry is named orderNumber, the global cartId is appended to the uri, for
     * example orders/ with cartId 42 gives orders/42. With no extract annotation or no fields, the
     * uri comes back unchanged through the catch.
     */
    private String updatedRequestUri(String requestUri, ContractAnnotationData annotationData) {
        String[] fieldsTobeExtracted = null;
        try {

            if (annotationData.getExtract().extractField()!= null) {
                fieldsTobeExtracted = annotationData.getExtract().extractField();
            }
            for (int i = 0; i < fieldsTobeExtracted.length; i++) {
                String fieldName = fieldsTobeExtracted[i].split(":")[0];

                if (fieldName.equals("orderNumber")) {
                    return requestUri + ThreadLocalManager.globalVariables.get().get("cartId");
                }
            }
            return requestUri;

        } catch (Exception e) {
            return requestUri;
        }
    }

    /**
     * Records the response without the baseline comparison.
     */
    @Step
    private ApiResponse build(ContractAnnotationData annotationData) throws IOException, ParseException, JSONException {
        return build(annotationData, false);
    }

    /**
     * Order matters: the status is asserted first, then the field rules, then extraction into
     * globals, then the response file is written, and only then can validate read it back. The
     * response and the client are closed on every exit, including failed assertions.
     */
    @Step
    private ApiResponse build(ContractAnnotationData annotationData, boolean validate) throws IOException, ParseException, JSONException {
        ApiResponse apiResponse = null;
        String runGroup = ThreadLocalManager.globalVariables.get().get("runGroup");
        CloseableHttpResponse response = null;
        try {

            HttpUriRequest uriRequest = getHttpRequestUri(annotationData);
            log.debug("HttpUriRequest:" + uriRequest);
            log.info("Sending request to target endpoint..:" + uriRequest.getURI());
            response = httpclient.execute(uriRequest);
            log.info("Received response from target endpoint.");
            String headers = parseHeaders(response.getAllHeaders());
            // Same name fallback as getFilePath, used here only to label assertion messages.
            String testKey = !StringUtil.isNullOrEmpty(annotationData.getContractInfo().contractName()) ? annotationData.getContractInfo().contractName() : annotationData.getContractInfo().serviceName() + "." + annotationData.getContractInfo().apiName() + "." + annotationData.getContractInfo().scenarioName();
            String testResultMetaInfo = "Test-key: " + testKey + " , " + headers;

            apiResponse = parseResponse(response);
            log.debug("ApiResponse:" + apiResponse);
            log.info("========================");
            log.info("Response:");
            log.info(apiResponse.getContent());
            log.info("========================");
            int statusCode = apiResponse.getStatusCode();
            log.info("Statuscode:" + statusCode);
            // For a failure status the text read at errors[0].message, when present, is appended
            // to the assertion message as [Status msg:text  ], next to the test key and
            // correlation headers.
            if (statusCode != 200 && statusCode != 201 && statusCode != 206) {
                String msg = parseField(apiResponse.getContent(), "errors[0].message");

                if (!StringUtil.isNullOrEmpty(msg)) {
                    testResultMetaInfo += String.format("[Status msg:%s  ], ", msg);
                }
            }

            // Only 200, 201 and 206 pass; any other status fails the step here, before rules,
            // extraction or file writing.
            Assert.assertTrue(testResultMetaInfo + "TEST RESULT:", statusCode == 200 || statusCode == 201 || statusCode == 206);
            validateFields(apiResponse.getContent(), annotationData.getValidations());

            // Extraction runs after the rule checks, so a failed rule leaves the globals untouched
            // for this response.
            extractField(apiResponse.getContent(), annotationData.getExtract());
            // The same path helper picks the actual or baseline folder from the current run group.
            createJsonFile(getFilePath(annotationData, runGroup), apiResponse);
            // If The Environment = baseline , then skip validation

            if (validate) {
                validate(annotationData, testResultMetaInfo);
            }
        } finally {
            if (response != null) {
                response.close();
            }
            if (httpclient != null) {
                httpclient.close();
            }
        }

        return apiResponse;
    }

    /**
     * Applies each rule to the response: eq compares the string read at the path with the rule's
     * value, and ex checks that the path reads a non-null value.
     */
    private void validateFields(String response, Validations validations) {
        ValidationRule[] vr = getValidationRules(validations);

        for(int i = 0; null != vr && i < vr.length; i++){
            // The "eq" case has no break statement, so it falls through into the "ex" not-null
            // check. A condition that matches neither case fails the test. A rule with a null
            // condition throws a NullPointerException from the switch.
            switch (vr[i].getCondition()){
                case "eq" : Assert.assertEquals(readJsonPath(response, vr[i].getJsonPath()),
                        vr[i].getValue());
                case "ex" : Assert.assertNotNull(readJsonPath(response, vr[i].getJsonPath()));
                    break;
                default : Assert.fail("Unknown validation condition: " + vr[i].getCondition());
            }
        }
    }

    /**
     * Unlike parseFields it catches nothing, so a bad document or path propagates as an exception
     * from the step.
     */
    private String readJsonPath(String json, String jsonPath) {
        DocumentContext jsonContext = JsonPath.parse(json);
        return jsonContext.read(jsonPath).toString();
    }

    /**
     * Reads the whole entity into a string, which consumes it, so the body is read only once,
     * here.
     */
    private ApiResponse parseResponse(CloseableHttpResponse response) throws IOException {

        return ApiResponse.builder().content(EntityUtils.toString(response.getEntity())).statusCode(response.getStatusLine().getStatusCode()).build();

    }

    /**
     * Keeps only the Cxp_correlation_id and e2erequestid headers, matched ignoring case, each
     * formatted as [name:value  ], ; with neither present the result is an empty string.
     */
    @NotNull
    private String parseHeaders(Header[] headers) {
        StringBuffer sb = new StringBuffer();
        for (Header h : headers) {
            String name = h.getName();
            String value = h.getValue();
            if (StringUtils.hasText(name) && (name.equalsIgnoreCase("Cxp_correlation_id") || name.equalsIgnoreCase("e2erequestid") )) {
                sb.append(String.format("[%s:%s  ], ", h.getName(), h.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the string form of a configuration value, or an empty string when the key is absent,
     * so callers test with hasText instead of null.
     */
    private String readProperty(String propertyName) {

        Object propertyValue = ConfigurationReader.getProperty(propertyName);
        if (null != propertyValue) {
            return propertyValue.toString();
        }
        return "";

    }

    /**
     * Replaces each {{name}} with the thread's global variable of that name, for example
     * {"id":"{{cartId}}"} with cartId 42 becomes {"id":"42"}. A placeholder with no global
     * variable makes the replacement throw, which is logged with the name and rethrown.
     */
    private String updatedBody(String requestBody) {
        // Lookbehind and lookahead keep the braces out of each match, and the lazy .+? stops at
        // the first closing pair, so {{a}}{{b}} yields a and b.
        List<String> matches = findMatches(requestBody, "(?<=\\{\\{).+?(?=\\}\\})");
        for (String s : matches) {
            try {
                // Quoting the name and the replacement keeps regex characters in the name, and $
                // or backslash in the value, literal; replaceAll covers every occurrence, so a
                // repeated name is simply replaced again with no effect.
                requestBody = requestBody.replaceAll("(\\{\\{)" + Pattern.quote(s) + "(\\}\\})", Matcher.quoteReplacement(ThreadLocalManager.globalVariables.get().get(s)));
            } catch (Exception e) {
                log.info("Error finding global variable for :" + s);
                throw e;
            }
        }
        return requestBody;
    }

    /**
     * Returns every match in text order, duplicates included.
     */
    private List<String> findMatches(String text, String regex) {
        List<String> matches = new ArrayList<>();

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            matches.add(text.substring(matcher.start(), matcher.end()));
        }
        return matches;
    }

    /**
     * Writes the body only for 200, 201 or 206, replacing any earlier file at that path; parent
     * folders are created first so the first run of a contract does not fail on a missing
     * directory.
     */
    @Step
    private void createJsonFile(String filePath, ApiResponse apiResponse) throws IOException, ParseException {
        File file = new File(filePath);
        file.getParentFile().mkdirs();

        int statusCode = apiResponse.getStatusCode();
        if (statusCode == 200 || statusCode == 201 || statusCode == 206) {
            // FileWriter writes with the platform default encoding.
            BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
            writer.append(apiResponse.getContent());
            writer.close();
            log.info("Json created:" + filePath);
        }
    }

    /**
     * Both files must parse as JSON objects, and a missing or unreadable file fails the test with
     * a message. The comparison is LENIENT, so extra fields in the actual file and differing array
     * order pass, and each path in ignoreFieldsList is accepted whatever its value.
     */
    @Step("Comparing the json fields")
    public void validate(ContractAnnotationData annotationData, String testInfo) throws JSONException, IOException, ParseException {
        JSONObject baselineJson = null;
        JSONObject actualJson = null;
        JSONParser parser = new JSONParser();
        try (FileReader baselineReader = new FileReader(getFilePath(annotationData, RunGroup.baseline.name()))) {
            baselineJson = (JSONObject) parser.parse(baselineReader);

        } catch (Exception e) {
            Assert.assertTrue("No baseline found. Seems service was down while generating baseline", false);
        }


        try (FileReader actualReader = new FileReader(getFilePath(annotationData, RunGroup.validate.name()))) {
            actualJson = (JSONObject) parser.parse(actualReader);

        } catch (Exception e) {
            Assert.assertTrue("No actual found. Seems service was down while generating actual", false);
        }

        // ignoreFieldsList comes from the last request built by this instance, so validate should
        // follow build for the same contract.
        JSONAssert.assertEquals(testInfo + "TEST RESULT:", baselineJson.toJSONString(), actualJson.toJSONString(),
                new CustomComparator(JSONCompareMode.LENIENT, ignoreFieldsList.toArray(new Customization[0])));

    }

    /**
     * Default fields from default-ignore-fields come first, then the comma-separated contract
     * fields; each becomes a Customization whose comparator always returns true, so that path
     * always compares as equal. A missing default-ignore-fields entry throws before the try, and
     * an exception inside it ends the loops with the list built so far.
     */
    public List<Customization> getIgnoreFields(String ignoreFields) {
        List<Customization> ignoreList = new ArrayList<>();
        String[] defaultIgnoreFieldsArray = ConfigurationReader.getProperty("default-ignore-fields").toString().split(",");
        Customization customization = null;
        try {
            for (int i = 0; i < defaultIgnoreFieldsArray.length; i++) {
                customization = new Customization(defaultIgnoreFieldsArray[i], (o1, o2) -> true);
                ignoreList.add(customization);
            }
            // An empty argument splits into one empty string, which is still added as a path.
            String[] ignoreFieldsArray = ignoreFields.split(",");
            for (int i = 0; i < ignoreFieldsArray.length; i++) {
                customization = new Customization(ignoreFieldsArray[i], (o1, o2) -> true);
                ignoreList.add(customization);
            }

        } catch (Exception e) {
        }
        return ignoreList;
    }

}
