package com.lorvenia.dotgethersport.support.bean;

public class AddPartyImageBean {

    /**
     * isAdd : 是否是列表开头的“添加图片”格
     * path : 选中图片的本地路径
     */

    public boolean isAdd;
    public String path;

}
