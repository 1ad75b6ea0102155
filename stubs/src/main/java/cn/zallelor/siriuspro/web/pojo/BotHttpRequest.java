/* Stand-in for the host framework's class of the same name; the real host supplies it at run time. */
package cn.zallelor.siriuspro.web.pojo;

/**
 * The HTTP request the host hands a plug-in; the host sets its body text.
 */
public class BotHttpRequest {
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
