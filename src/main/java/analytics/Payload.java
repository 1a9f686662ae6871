/*
 * Plain holder that pairs a message type tag with its JSON body; both stay null until they are
 * set.
 */
package analytics;

import org.json.JSONObject;

public class Payload {

    private String tag; // 消息的类型
    private JSONObject json;

    public String getTag() {
        return tag;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

}
