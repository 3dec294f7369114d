/*
 * Message record whose fields are set one by one and which sorts newest first. The timestamp is
 * kept as text and parsed to a long on every comparison, and values that cannot be parsed count as
 * 0.
 */
package com.synomex.model;

public class MessageRecord implements Comparable {

    String mediaType;
    String thumbnailUrl;
    String senderName;
    String senderId;
    /**
     * Kept as a string. compareTo parses it with Long.parseLong, so only plain integer text orders
     * correctly.
     */
    String timestamp;
    String body;
    String attachmentUrl;
    String status;
    String country;

    public MessageRecord() {

    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getBody() {
        return body;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Returns 1 when this timestamp is smaller, so sorting puts larger values first: "200" comes
     * before "100". Null or non-numeric timestamps parse to 0 and so sort after every positive
     * one.
     */
    public int compareTo(Object object) {

        MessageRecord other = (MessageRecord) object;
        if(parseLongOrZero(this.timestamp) < parseLongOrZero(other.getTimestamp()))
            return 1;
        else if(parseLongOrZero(this.timestamp) > parseLongOrZero(other.getTimestamp()))
            return -1;
        else
            return 0;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Any parse failure, null included, prints the stack trace and yields 0. A comparison may
     * parse the same values twice, so a bad value can print its trace more than once.
     */
    private long parseLongOrZero(String timestamp) {
        try {
            return Long.parseLong(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            return 0l;
        }
    }
}
