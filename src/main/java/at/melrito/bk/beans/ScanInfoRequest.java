/*
 * Holds a scan request body with a bearer string and the time the object was built. The
 * constructor stamps datetime from the current clock, and each setter can replace a field later.
 */
package at.melrito.bk.beans;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ScanInfoRequest {

    private Date datetime;
    private Map body;
    private String bearer;

    public ScanInfoRequest(Map body, String bearer) {
        this.body = body;
        this.datetime = Calendar.getInstance().getTime();
        this.bearer = bearer;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public Map getBody() {
        return body;
    }

    public String getBearer() {
        return bearer;
    }

    public void setBearer(String bearer) {
        this.bearer = bearer;
    }

    public void setBody(Map body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // The bearer is left out of the text form, so only datetime and body appear in logs built
        // from it.
        return "ScanInfoRequest{" +
                "datetime=" + datetime +
                ", body='" + body + '\'' +
                '}';
    }
}
