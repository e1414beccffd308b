/*
 * Member reference holding an invite code and a profile. equals and hashCode use only invite_code,
 * and two null codes match, so collections match members by code alone.
 */
package com.lorvenia.dotgethersport.support.bean;

import java.io.Serializable;
import java.util.Objects;

public class MemberBean implements Serializable {

    /**
     * invite_code : 成员的邀请码
     * profile : 个人资料
     */

    public String invite_code;
    public ProfileBean.Profile profile;

    @Override
    public boolean equals(Object o) {
        return o instanceof MemberBean && Objects.equals(invite_code, ((MemberBean) o).invite_code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(invite_code);
    }

}
