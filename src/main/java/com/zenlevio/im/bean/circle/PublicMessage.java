package com.zenlevio.im.bean.circle;

import java.io.Serializable;
import java.util.List;

/**
 * A public circle post (CIRCLE_MSG_HOT); type 3 = voice, 4 = video, praise is the like count.
 */
public class PublicMessage implements Serializable {

    private String userId;

    private String nickname;

    private int type;

    private int praise;

    private Body body;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * The first video URL of the body, or null when it has none.
     */
    public String getFirstVideo() {
        if (body == null || body.getVideos() == null || body.getVideos().isEmpty()) {
            return null;
        }
        return body.getVideos().get(0);
    }

    /**
     * The post's content: its text and the URLs of its videos.
     */
    public static class Body implements Serializable {

        private String text;

        private List<String> videos;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public List<String> getVideos() {
            return videos;
        }

        public void setVideos(List<String> videos) {
            this.videos = videos;
        }
    }
}
