package start;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every test's WebView (robolectric.properties), which draws nothing under Robolectric: keeps which page
 * it opened, the address loaded or posted to with the posted fields, for the start's report. A page
 * loaded as data that posts its form when it loads goes to the form's address.
 */
@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
    public String page = "";

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        page = url;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        page = "POST " + url + " " + new String(postData, StandardCharsets.UTF_8);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Matcher form = Pattern.compile("<form[^>]* action=\"([^\"]*)\"").matcher(data);
        if (!form.find() || !data.contains(".submit")) {
            page = "(" + data.length() + " characters of " + mimeType + ")";
            return;
        }
        List<String> fields = new ArrayList<>();
        Matcher input = Pattern.compile("<input[^>]* name=\"([^\"]*)\"[^>]* value=\"([^\"]*)\"").matcher(data);
        while (input.find()) {
            fields.add(input.group(1) + "=" + input.group(2));
        }
        page = "POST " + form.group(1) + " " + String.join("&", fields);
    }
}
