// Stand-in for com.lzy.imagepicker.bean.ImageItem (the image picker library): one picked image file.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {

    public String path;
}
