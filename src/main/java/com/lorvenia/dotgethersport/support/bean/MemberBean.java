package com.lorvenia.dotgethersport.support.bean;

import java.io.Serializable;

public class MemberBean implements Serializable {

    /**
     * invite_code : 成员的邀请码
     * profile : 个人资料
     */

    public String invite_code;
    public ProfileBean.Profile profile;

}
