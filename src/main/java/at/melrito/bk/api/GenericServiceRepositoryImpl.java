/*
 * Wraps Spring's RestTemplate to call a JSON backend under one base endpoint, giving subclasses
 * generic methods to read lists and single objects, download binary files, and send PUT, PATCH
 * (sent as POST with an override header), POST and DELETE requests. Most request methods build the
 * URL by appending a path, an optional id and query parameters to the endpoint. They attach JSON
 * headers with a bearer token from createHeaders, apply a 20 second timeout, and map the JSON body
 * to the requested class with Gson. The token lives on the application object, cast to
 * MyApplication: createHeaders fills it from stored credentials when it is empty, and refreshToken
 * replaces it after the server reports an expired token. When an HTTP error shows an expired token
 * and the refresh succeeds, most methods call themselves again with the same arguments; other HTTP
 * errors become a ServiceException through handleException, and any other exception is printed and
 * yields an empty or null result.
 */
package at.melrito.bk.api;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.melrito.bk.beans.Authorization;
import at.melrito.bk.beans.api.AuthorizationRequest;
import at.melrito.bk.beans.api.ServiceException;
import at.melrito.bk.helper.MyApplication;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implementation of the Service Repository
 */

public abstract class GenericServiceRepositoryImpl {
    /**
     * The system property bk.endpoint overrides the default base address. Paths are appended
     * directly after it, and the default ends in a slash, so a path such as orders follows
     * straight on with no separator added.
     */
    private final static String ENDPOINT = System.getProperty("bk.endpoint", "https://www.api-backend.example/api/");
    /**
     * Pattern Gson uses in show, put, patch, post and objectToString, both to parse response dates
     * and to write dates into request bodies; index parses dates with DateDeserializer instead.
     */
    private final static String SERVICE_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    private final static String TAG = "ServiceRepository";

    /**
     * Used for the credentials shared preferences and as the holder of the current authorization;
     * createHeaders, createAuthorizationHeader and refreshToken cast it to MyApplication, so it
     * must be that type.
     */
    public Application context;

    public GenericServiceRepositoryImpl(Application context) {
        this.context = context;
    }

    //region GET, PUT, PATCH, POST, DELETE
    public <T> List<T> index(Class<T> clz,
                                        Authorization authorization,
                                     String url,
                                     String name,
                                     String... params) throws ServiceException {
        // Stays empty when the status is not 200 or 201, when the body lacks the key name, or
        // after a non-HTTP exception. For example, name items with body {"items":[{..},{..}]}
        // yields two instances of clz, one per array element.
        List<T> result = new ArrayList<T>();

        RestTemplate restTemplate = new RestTemplate();

        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        // Parameters are appended as given, with no URL encoding, joined by & after a single ?.
        // For example, url orders with params page=2 and size=10 gives the endpoint plus
        // orders?page=2&size=10.
        fullUrl.append(url).append((params != null && params.length > 0) ? "?" : "").append(StringUtils.join(Lists.newArrayList(params), "&"));

        try {
            HttpEntity<String> httpEntity = new HttpEntity<>(createHeaders(true, null));

            // Adding the string converter lets the body arrive as a raw String, which org.json
            // then parses to find the named array.
            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
            setTimeout(restTemplate);
            ResponseEntity<String> response =
                    restTemplate.exchange(fullUrl.toString(), HttpMethod.GET, httpEntity, String.class);

            if (response != null && response.getBody() != null && isOkStatus(response)) {
                JSONObject jsonObject = new JSONObject(response.getBody());
                if(!jsonObject.has(name)) {
                    return result;
                }

                JSONArray jsonArray = jsonObject.getJSONArray(name);
                // List items parse their dates with DateDeserializer instead of the fixed
                // SERVICE_DATEFORMAT that the other methods use.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                for(int i = 0; i < jsonArray.length(); i++) {
                    result.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), clz));
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            ex.printStackTrace();
            // Only a 401 whose body reports token_expired triggers a refresh. The repeated call
            // picks up the new token because createHeaders reads it from the application object,
            // not from the authorization argument.
            if(checkIfTokenIsExpired(ex) && refreshToken()) {
                return index(clz, authorization, url, name, params);
            } else {
                // handleException throws on every path, so the final return is reached only after
                // a successful call or a non-HTTP exception.
                handleException(ex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads one object from url/id. When the body has a top-level key equal to name, only that
     * nested object is mapped; otherwise the whole body is. For example, {"user":{..}} with name
     * user maps the inner object, and a bare {..} is mapped as is. Returns null unless the status
     * is 200 or 201.
     */
    public <T> T show(Class<T> clz,
                                 Authorization authorization,
                                 String url,
                                 String id,
                                 String name,
                                 String... params) throws ServiceException {
        RestTemplate restTemplate = new RestTemplate();

        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        // The slash and id are added only for a non-empty id, and the params branch checks for
        // null before joining. For example, url users, id 7 and no params gives the endpoint plus
        // users/7.
        fullUrl.append(StringUtils.isNotEmpty(url) ? url : "")
                .append(StringUtils.isNotEmpty(id) ? "/" : "")
                .append(StringUtils.isNotEmpty(id) ? id : "")
                .append((params != null && params.length > 0) ? "?" : "")
                .append((params != null && params.length > 0) ? StringUtils.join(Lists.newArrayList(params), "&") : "");

        try {
            System.out.println("URL: " + fullUrl.toString());

            restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

            HttpEntity<String> httpEntity = new HttpEntity<>(createHeaders(true, null));
            setTimeout(restTemplate);
            ResponseEntity<String> response =
                    restTemplate.exchange(fullUrl.toString(), HttpMethod.GET, httpEntity, String.class);
            // Same success test as isOkStatus, written inline.
            if (response != null && response.getBody() != null &&
                    (response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.CREATED)) {
                Gson gson = new GsonBuilder().setDateFormat(SERVICE_DATEFORMAT).create();
                JSONObject jsonObject = new JSONObject(response.getBody());
                if(jsonObject.has(name)) {
                    return gson.fromJson(jsonObject.getJSONObject(name).toString(), clz);
                } else {
                    return gson.fromJson(jsonObject.toString(), clz);
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            if(checkIfTokenIsExpired(ex) && refreshToken()) {
                return show(clz, authorization, url, id, name, params);
            } else {
                handleException(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entry point for a direct download: firstRun true makes the first request carry the bearer
     * token.
     */
    public byte[] download(String token, String fullUrl) throws ServiceException {
        return download(token, fullUrl, true);
    }

    /**
     * First tries to read the response as bytes, with pdf and octet-stream accepted as binary and
     * json accepted as text. If that fails, it repeats the GET as text, and if the JSON holds a
     * url field, it downloads that address with firstRun false, so the bearer header is not sent
     * there. Returns null if neither request yields a body. This overload does not refresh expired
     * tokens.
     */
    public byte[] download(String token, String fullUrl, boolean firstRun) throws ServiceException {
        byte[] result = null;
        try {
            RestTemplate restTemplate = new RestTemplate();
            ByteArrayHttpMessageConverter byteArrayHttpMessageConverter = new ByteArrayHttpMessageConverter();
            List<MediaType> byteArrayMediaTypes = new ArrayList<>();
            byteArrayMediaTypes.add(new MediaType("application", "pdf"));
            byteArrayMediaTypes.add(new MediaType("application", "octet-stream"));
            byteArrayHttpMessageConverter.setSupportedMediaTypes(byteArrayMediaTypes);

            StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
            List<MediaType> stringHttpMessageConverterTypes = new ArrayList<>();
            stringHttpMessageConverterTypes.add(new MediaType("application", "json"));
            stringHttpMessageConverter.setSupportedMediaTypes(stringHttpMessageConverterTypes);

            // Add the supported message converters
            List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
            messageConverters.add(byteArrayHttpMessageConverter);
            messageConverters.add(stringHttpMessageConverter);
            // setMessageConverters replaces the default converters, so only these two media-type
            // mappings apply to the request.
            restTemplate.setMessageConverters(messageConverters);
            HttpHeaders httpHeaders = new HttpHeaders();
            if(firstRun) {
                httpHeaders.add("authorization", "Bearer " + token);
            }
            HttpEntity<String> httpEntity = new HttpEntity<>(httpHeaders);
            setTimeout(restTemplate);
            // build(true) treats fullUrl as already encoded, so percent escapes in a forwarded
            // address are kept rather than encoded a second time.
            URI uri = UriComponentsBuilder.fromUriString(fullUrl).build(true).toUri();
            try {
                // HttpClientErrorException and HttpServerErrorException extend
                // RestClientException, so an HTTP error on this request is also caught below and
                // the request is sent again as text. If that second request also fails with an
                // HTTP error, the outer catch turns it into a ServiceException.
                ResponseEntity<byte[]> response = restTemplate.exchange(uri, HttpMethod.GET, httpEntity, byte[].class);
                if (response != null && response.hasBody()) {
                    result = response.getBody();
                }
            } catch (RestClientException ex) {
                // Not a binary response: the server may answer with JSON pointing to the real file
                ResponseEntity<String> response = restTemplate.exchange(uri, HttpMethod.GET, httpEntity, String.class);
                if (response != null && response.hasBody()) {
                    // The fallback body is parsed with Gson's JsonObject, while the rest of the
                    // class uses org.json.
                    JsonObject jsonObject = new Gson().fromJson(response.getBody(), JsonObject.class);
                    if(jsonObject.has("url")) {
                        // Recursion follows one JSON redirect at a time; the nested call runs the
                        // same binary-then-text sequence on the new address.
                        result = download(token, jsonObject.get("url").getAsString(),  false);
                    }
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            handleException(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Downloads the bytes at url/id with the usual authenticated headers and refreshes on an
     * expired token. Only application/pdf is registered for byte[], so a response of another media
     * type fails conversion, lands in the generic catch, and returns null.
     */
    public byte[] download(Authorization authorization,
                                     String  url,
                                     String id,
                                     String... params) throws ServiceException {
        RestTemplate restTemplate = new RestTemplate();

        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        // URL shape matches show: for example, url invoices, id 12 and param type=pdf gives the
        // endpoint plus invoices/12?type=pdf.
        fullUrl.append(StringUtils.isNotEmpty(url) ? url : "")
                .append(StringUtils.isNotEmpty(id) ? "/" : "")
                .append(StringUtils.isNotEmpty(id) ? id : "")
                .append((params != null && params.length > 0) ? "?" : "").append(StringUtils.join(Lists.newArrayList(params), "&"));

        try {
            ByteArrayHttpMessageConverter byteArrayHttpMessageConverter = new ByteArrayHttpMessageConverter();
            List<MediaType> mediaTypes = new ArrayList<>();
            mediaTypes.add(new MediaType("application", "pdf"));
            byteArrayHttpMessageConverter.setSupportedMediaTypes(mediaTypes);

            // Add the supported message converters
            List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
            messageConverters.add(byteArrayHttpMessageConverter);
            restTemplate.setMessageConverters(messageConverters);

            HttpEntity<String> httpEntity = new HttpEntity<>(createHeaders(true, null));

            setTimeout(restTemplate);

            ResponseEntity<byte[]> response =
                    restTemplate.exchange(fullUrl.toString(), HttpMethod.GET, httpEntity, byte[].class);

            return response.getBody();
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            if(checkIfTokenIsExpired(ex) && refreshToken()) {
                return download(authorization, url, id, params);
            } else {
                handleException(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the object as a JSON body with PUT to url/id and maps the whole response body to clz,
     * without unwrapping any key.
     */
    public <T> T put(Class<T> clz,
                                Authorization authorization,
                                String url,
                                String id,
                                Object object) throws ServiceException {
        RestTemplate restTemplate = new RestTemplate();
        // The UTF-8 string converter is inserted at index 0 so it is chosen ahead of the default
        // string converter for the String body, making non-ASCII characters go out as UTF-8.
        restTemplate.getMessageConverters()
                .add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        // objectToString turns a null payload into {}, so a body is always sent.
        String jsonString = objectToString(object);
        HttpEntity<String> httpEntity = new HttpEntity<String>(jsonString, createHeaders(true, null));
        setTimeout(restTemplate);
        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        fullUrl.append(StringUtils.isNotEmpty(url) ? url : "")
                .append(StringUtils.isNotEmpty(id) ? "/" : "")
                .append(StringUtils.isNotEmpty(id) ? id : "");

        Log.v(TAG, "Call: " + fullUrl.toString());
        try {
            ResponseEntity<String> response =
                    restTemplate.exchange(fullUrl.toString(), HttpMethod.PUT, httpEntity, String.class);
            if (response != null && response.getBody() != null) {
                Gson gson = new GsonBuilder().setDateFormat(SERVICE_DATEFORMAT).create();

                return gson.fromJson(response.getBody(), clz);
            }
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            if(checkIfTokenIsExpired(ex) && refreshToken()) {
                return put(clz, authorization, url, id, object);
            } else {
                handleException(ex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The request goes out as an HTTP POST carrying X-HTTP-Method-Override: PATCH, so the server
     * must read that header to handle it as a PATCH. The response is mapped the same way as in
     * put.
     */
    public <T> T patch(Class<T> clz,
                                  Authorization authorization,
                                  String url,
                                  String id,
                                  Object object) throws ServiceException {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters()
                .add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        String jsonString = objectToString(object);
        HttpHeaders httpheaders = createHeaders(true, null);
        httpheaders.add("X-HTTP-Method-Override", "PATCH");
        HttpEntity<String> httpEntity = new HttpEntity<String>(jsonString, httpheaders);
        setTimeout(restTemplate);
        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        fullUrl.append(StringUtils.isNotEmpty(url) ? url : "")
                .append(StringUtils.isNotEmpty(id) ? "/" : "")
                .append(StringUtils.isNotEmpty(id) ? id : "");

        Log.v(TAG, "Call: " + fullUrl.toString());
        try {
            ResponseEntity<String> response =
                    restTemplate.exchange(fullUrl.toString(),HttpMethod.POST, httpEntity, String.class);
            if (response != null && response.getBody() != null) {
                Gson gson = new GsonBuilder().setDateFormat(SERVICE_DATEFORMAT).create();
                return gson.fromJson(response.getBody(), clz);
            }
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            if(checkIfTokenIsExpired(ex) && refreshToken()) {
                return patch(clz, authorization, url, id, object);
            } else {
                handleException(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Delegates with a null token, so the last fallback in createHeaders has no explicit token to
     * use.
     */
    public <T> T post(Class<T> clz,
                                 Authorization authorization,
                                 String url,
                                 String key,
                                 Object object,
                                 boolean addAuthenticationHeader) throws ServiceException {
        return post(clz, authorization, url, key, object, addAuthenticationHeader, null);
    }

    /**
     * The flag only decides whether createHeaders may log in with stored credentials; an
     * authorization the application already holds is attached either way, and the token argument
     * is used only when neither is available. If the body has a top-level key equal to key, that
     * nested object is mapped; otherwise the whole body is.
     */
    public <T> T post(Class<T> clz,
                                 Authorization authorization,
                                 String url,
                                 String key,
                                 Object object,
                                 boolean addAuthenticationHeader,
                                 String token) throws ServiceException {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters()
                .add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        String jsonString = objectToString(object);
        HttpEntity<String> httpEntity = new HttpEntity<>(jsonString, createHeaders(addAuthenticationHeader, token));

        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        // POST targets url alone, with no id segment or query string.
        fullUrl.append(StringUtils.isNotEmpty(url) ? url : "");
        Log.v(TAG, "Call: " + fullUrl.toString());

        setTimeout(restTemplate);
        try {
            ResponseEntity<String> response =
                    restTemplate.exchange(fullUrl.toString(), HttpMethod.POST, httpEntity, String.class);

            if (response != null && response.getBody() != null) {
                Gson gson = new GsonBuilder().setDateFormat(SERVICE_DATEFORMAT).create();
                JSONObject jsonObject = new JSONObject(response.getBody());

                if(jsonObject.has(key)) {
                    return gson.fromJson(jsonObject.getJSONObject(key).toString(), clz);
                } else {
                    return gson.fromJson(response.getBody(), clz);
                }
            }
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            ex.printStackTrace();

            // The flag check keeps the refresh request, which posts with false, from starting
            // another refresh when it gets a 401 itself.
            if(checkIfTokenIsExpired(ex) && addAuthenticationHeader && refreshToken()) {
                return post(clz, authorization, url, key, object, addAuthenticationHeader);
            } else {
                handleException(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends DELETE to url/id with headers only and discards any response body. Retries through a
     * refresh the same way as the other methods.
     */
    public void delete(Authorization authorization,
                                      String url,
                                      String id) throws ServiceException{
        RestTemplate restTemplate = new RestTemplate();

        HttpEntity<String> httpEntity = new HttpEntity<String>(null, createHeaders(true, null));
        setTimeout(restTemplate);
        StringBuilder fullUrl = new StringBuilder(ENDPOINT);
        fullUrl.append(StringUtils.isNotEmpty(url) ? url : "")
                .append(StringUtils.isNotEmpty(id) ? "/" : "")
                .append(StringUtils.isNotEmpty(id) ? id : "");

        Log.v(TAG, "Call: " + fullUrl.toString());
        try {
            restTemplate.exchange(fullUrl.toString(), HttpMethod.DELETE, httpEntity, Void.class);
        } catch (HttpClientErrorException | HttpServerErrorException ex) {
            if(checkIfTokenIsExpired(ex) && refreshToken()) {
                // The repeated call's own ServiceException propagates to the caller, since nothing
                // catches it here.
                delete(authorization, url, id);
            } else {
                handleException(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 200 and 201 count as success; a 204 or any other 2xx status gives false.
     */
    public boolean isOkStatus(ResponseEntity<String> response) {
        return response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.CREATED;
    }
    //endregion

    //region Helper
    private String objectToString(Object object) {
        // A null object becomes an empty JSON object. A JSONObject is written with its own
        // toString; anything else goes through Gson using SERVICE_DATEFORMAT.
        String result =  "{}";

        if(object == null) {
            return result;
        }

        if(object instanceof JSONObject) {
            result = ((JSONObject) object).toString();
        } else {
            Gson gson = new GsonBuilder().setDateFormat(SERVICE_DATEFORMAT).create();
            result = gson.toJson(object);
        }

        return result;
    }

    /**
     * Sets connect and read timeouts of 20000 ms. A plain new RestTemplate uses
     * SimpleClientHttpRequestFactory, so the second branch applies here; the template's factory
     * must be one of these two types for the cast to succeed.
     */
    private void setTimeout(RestTemplate restTemplate) {
        /**Set the 20 seconds timeout*/
        if (restTemplate.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
            ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).setConnectTimeout(20000);
            ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).setReadTimeout(20000);
        } else {
            SimpleClientHttpRequestFactory requestFactory = ((SimpleClientHttpRequestFactory) restTemplate.getRequestFactory());
            requestFactory.setReadTimeout(20000);
            requestFactory.setConnectTimeout(20000);
        }
    }



    /**
     * Builds JSON Accept and Content-Type headers plus an authorization header. When
     * authentication is requested and the application holds no authorization, it first logs in
     * with the stored username and password; any failure there is printed and ignored. A token
     * obtained this way is stored on the application, so later calls skip the login.
     */
    private HttpHeaders createHeaders(boolean addAuthenticationHeader, String  token) throws ServiceException {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);
        Authorization authorization = null;
        // Login runs only when both credential keys exist in the credentials preferences;
        // otherwise authorization stays null.
        if(context != null && ((MyApplication) context).getmAuthorization() == null && addAuthenticationHeader) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
            if (sharedPreferences != null && sharedPreferences.contains("username") && sharedPreferences.contains("password")) {
                try {
                    String username = sharedPreferences.getString("username", null);
                    String password = sharedPreferences.getString("password", null);

                    authorization = APIService.getInstance(context).auth(new AuthorizationRequest().setIdentifier(username).setPassword(password));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Precedence runs: the application's authorization, then a freshly obtained one, then the
        // token argument. For example, with no stored authorization, no credentials and token abc,
        // the header is Bearer abc.
        if (context != null && ((MyApplication) context).getmAuthorization() != null)
            headers.add("authorization", "Bearer " + ((MyApplication) context).getmAuthorization().getToken());
        else if(authorization != null)
            headers.add("authorization", "Bearer " + authorization.getToken());
        else
            headers.add("authorization", "Bearer " + token);

        // Saving the new authorization makes the next createHeaders call take the first branch and
        // skip logging in again.
        if(authorization != null)
            ((MyApplication) context).setmAuthorization(authorization);

        Log.i(TAG, "Meine Headers : " + headers.keySet());

        return headers;
    }

    /**
     * Performs the same lookup and login as createHeaders but returns only the header value.
     * Returns null when no authorization is known, since there is no token-argument fallback.
     */
    private String createAuthorizationHeader(boolean addAuthenticationHeader) throws ServiceException {
        String result = null;
        Authorization authorization = null;

        if(context != null && ((MyApplication) context).getmAuthorization() == null && addAuthenticationHeader) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
            if (sharedPreferences != null && sharedPreferences.contains("username") && sharedPreferences.contains("password")) {
                try {
                    String username = sharedPreferences.getString("username", null);
                    String password = sharedPreferences.getString("password", null);

                    authorization = APIService.getInstance(context).auth(new AuthorizationRequest().setIdentifier(username).setPassword(password));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (context != null && ((MyApplication) context).getmAuthorization() != null)
            result = "Bearer " + ((MyApplication) context).getmAuthorization().getToken();
        else if(authorization != null)
            result  = "Bearer " + authorization.getToken();

        if(authorization != null)
            ((MyApplication) context).setmAuthorization(authorization);

        return result;
    }
    //endregion


    private boolean checkIfTokenIsExpired(Exception ex) {
        // True only for a client error with status 401 whose JSON body has an error field equal to
        // token_expired, ignoring case, for example {"error":"TOKEN_EXPIRED"}. A 401 with a
        // non-JSON body fails parsing, is printed, and gives false, so the caller hands it to
        // handleException. Server errors never count.
        boolean result = false;
        if (ex instanceof HttpClientErrorException) {
            HttpClientErrorException httpException = (HttpClientErrorException) ex;
            if (httpException.getStatusCode() == HttpStatus.UNAUTHORIZED && httpException.getResponseBodyAsString() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(httpException.getResponseBodyAsString());
                    if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase("token_expired")) {
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Flattens each header's values into one comma-joined string; for example, Accept with values
     * a and b becomes "a,b". A null map gives an empty map.
     */
    private Map<String, String> convertMultiToRegularMap(MultiValueMap<String, String> multiMap) {
        Map<String, String> result = new HashMap<String, String>();

        if(multiMap == null) {
            return result;
        }

        for (Map.Entry<String, List<String>> entry : multiMap.entrySet()) {
            StringBuilder sb = new StringBuilder();
            for(String val : entry.getValue()) {
                // The comma is added only before the second and later values, so a single value is
                // copied unchanged.
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(val);
            }
            result.put(entry.getKey(), sb.toString());
        }

        return result;
    }

    /**
     * Throws a ServiceException on every path. For an HTTP error with a JSON body, it uses the
     * response status and the body's error field, or a generic message if that field is absent;
     * for example, a 404 with {"error":"not_found"} gives code 404 and message not_found. A body
     * that is not JSON, such as HTML, gives code 500.
     */
    private void handleException(Exception ex) throws ServiceException {
        if (ex instanceof HttpClientErrorException) {
            try {
                JSONObject jsonObject = new JSONObject(((HttpClientErrorException) ex).getResponseBodyAsString());
                Log.e(TAG, jsonObject.toString());
                throw new ServiceException(((HttpClientErrorException) ex).getStatusCode().value(), jsonObject.has("error") ? jsonObject.getString("error") : "An error occured");
            } catch (JSONException e) {
                e.printStackTrace();

                throw new ServiceException(500, "An error occured");
            }
        } else if(ex instanceof HttpServerErrorException) {
            try {
                JSONObject jsonObject = new JSONObject(((HttpServerErrorException) ex).getResponseBodyAsString());
                Log.e(TAG, jsonObject.toString());
                throw new ServiceException(((HttpServerErrorException) ex).getStatusCode().value(), jsonObject.has("error") ? jsonObject.getString("error") : "An error occured");
            } catch (JSONException e) {
                e.printStackTrace();

                throw new ServiceException(500, "An error occured");
            }
        } else {
            ex.printStackTrace();

            throw new ServiceException(500, "An error occured");
        }

    }

    /**
     * Returns whether a new authorization was stored, so that a call is repeated only then.
     */
    private boolean refreshToken() {
        // Posts an empty {} body to auth/refresh with the authentication flag false, so the header
        // carries whatever authorization the application still holds. The result, null or not, is
        // passed to setmAuthorization. A non-HTTP failure inside post returns null, giving false;
        // an HTTP failure arrives as a ServiceException and also gives false.
        try {
            Authorization authorization = post(Authorization.class, ((MyApplication) context).getmAuthorization(), "auth/refresh", null, null, false);

            ((MyApplication) context).setmAuthorization(authorization);
            return authorization != null;
        } catch (ServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    //region QueryBuilder
    public static class QueryBuilder{
        /**
         * Holds key=value strings in insertion order; getParamsAsArray converts them to the
         * varargs form the request methods take.
         */
        private List<String> params;
        private String id;
        private Object payload;

        public QueryBuilder() {
            params = new ArrayList<>();
        }

        public QueryBuilder withParam(String key, String value){
            // Key and value are joined as given, with no URL encoding; for example,
            // withParam("page","2") adds page=2. Repeated keys stay as separate entries.
            params.add(key + "=" + value);

            return this;
        }

        /**
         * Id that the request methods place as the path segment after the url.
         */
        public QueryBuilder withId(String id) {
            this.id = id;

            return this;
        }

        public QueryBuilder withPayload(Object object) {
            this.payload = object;

            return this;
        }

        public QueryBuilder withStandardParams() {
            return this;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Returns the live list, so changes made through it affect later calls to
         * getParamsAsArray.
         */
        public List<String> getParams() {
            return params;
        }

        /**
         * Keeps the given list by reference, so later withParam calls add to the caller's list.
         */
        public void setParams(List<String> params) {
            this.params = params;
        }

        public Object getPayload() {
            return payload;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        /**
         * Copies the current entries into a new array; parameters added afterwards do not appear
         * in it.
         */
        public String[] getParamsAsArray(){
            return params.toArray(new String[params.size()]);
        }


    }
    //endregion
}
