package com.zenlevio.im.bean;

import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.zenlevio.im.volley.Result;

import java.util.List;

/**
 * Reply of the upload servlet: how many files were sent (total) and stored (success), and the
 * stored images.
 */
public class UploadFileResult extends Result {

    /** Filter used when the uploaded images are serialised for the post request; keeps every property. */
    public static final SerializeFilter sImagesFilter = new SimplePropertyPreFilter();

    private int success;

    private int total;

    private Data data;

    public UploadFileResult() {
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /** The stored files. */
    public static class Data {

        private List<Object> images;

        public Data() {
        }

        public List<Object> getImages() {
            return images;
        }

        public void setImages(List<Object> images) {
            this.images = images;
        }
    }
}
