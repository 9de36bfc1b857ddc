/*
 * Uploads one file as a single multipart part named "avatar" with an unsigned POST to a path given
 * by the caller. It hands the avatar path from the reply to an IRawRequestDelegate. The part
 * source and content type come from the constructor, and generateRequest builds the body from
 * them. onResponse reads the JSON reply only when a delegate was set with setDelegate.
 */
package com.brirara.internal.request;

import com.brirara.internal.request.multipart.FilePart;
import com.brirara.internal.request.multipart.MultipartHttpEntity;
import com.brirara.internal.request.multipart.Part;
import com.brirara.internal.request.multipart.PartSource;
import com.brirara.internal.resource.BlobUploadParameters;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class BlobPostRequest extends BaseRequest {
    BlobUploadParameters mParams;
    protected PartSource mPartSource;
    String mContentType;
    String xpApiPath;
    private IRawRequestDelegate mDelegate;
    
    private static final String CONTENT_TYPE = "application/json";
    /**
     * The prefix includes the semicolon, so a type such as "application/json; charset=utf-8"
     * matches but a bare "application/json" does not.
     */
    public static final String DESIRED_RESPONSE_PREFIX = CONTENT_TYPE + ";";

    @Override
    public String path() {
        return xpApiPath;
    }
    
    @Override
    public String method() {
        return "POST";
    }
    
    @Override
    public boolean signed() {
        return false;
    }
    
    public void sign() { }
    
    @Override
    protected HttpUriRequest generateRequest() {

        // Without a part source, no request is built.
        if (mPartSource == null) {
            return null;
        }

        HttpPost retval = new HttpPost(url());
        
        int idx = 0;
        
        Part[] parts = new Part[1];
        // This is the only part, and its field name is fixed to "avatar" whichever constructor was
        // used.
        parts[idx++] = new FilePart("avatar", mPartSource, mContentType, null);
        
        HttpEntity e = new MultipartHttpEntity(parts);
        
        retval.setEntity(e);
        
        addParams(retval);
        
        return retval;
    }
    
    public BlobPostRequest(String xpApiPath, PartSource partSource, String contentType) { 
        // Passes no argument list, so the request carries only the file part plus whatever
        // addParams adds.
        super(null);
        this.xpApiPath = xpApiPath;
        mPartSource = partSource;
        mContentType = contentType;
    }
    
    public BlobPostRequest(BlobUploadParameters params, PartSource partSource, String contentType) { 
        // This constructor keeps params but leaves xpApiPath unset, so path() returns null for it.
        super(null);
        mParams = params;
        mPartSource = partSource;
        mContentType = contentType;
    }
    
    protected boolean isResponseJSON() {
        String responseType = getResponseType();
        return responseType != null && responseType.startsWith(DESIRED_RESPONSE_PREFIX);
    }

    @Override
    public void onResponse(int responseCode, byte[] message) {
        if (mDelegate != null && isResponseJSON()) {
           // Decoded with the platform default charset. A missing avatar key or bad JSON is
           // printed, and the delegate is not called.
           String jsonStr = new String(message);
            // Result is in the form {"avatar":"path"}
            try {
                JSONObject js = new JSONObject(jsonStr);
                String url = js.getString("avatar");
                mDelegate.onResponse(responseCode, url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDelegate(IRawRequestDelegate delegate) {
        mDelegate = delegate;
    }

}
