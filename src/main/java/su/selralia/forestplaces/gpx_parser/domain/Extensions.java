/*
 * Plain holder for the extra way-point values that GPXParser reads from an extensions element,
 * using boxed types so that null can tell an absent value from 0. GPXParser builds one instance
 * per extensions element of a way point and attaches it whole, replacing any earlier one.
 */
package su.selralia.forestplaces.gpx_parser.domain;

/** The fnx: extensions of a way point; each value is null when the file does not give it. */
public class Extensions {
    private String userId;
    private String photoFileName;
    /** Epoch milliseconds. */
    private Long lastUpdateTime;
    /**
     * Whole number as written in the file; GPXParser rejects decimals such as "1.5".
     */
    private Integer updateStatus;
    private String author;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhotoFileName() {
        return photoFileName;
    }

    public void setPhotoFileName(String photoFileName) {
        this.photoFileName = photoFileName;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Integer getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(Integer updateStatus) {
        this.updateStatus = updateStatus;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
