package com.qualazo.Bobantang.data;

/**
 * A row of the users table; field names are the JSON keys.
 */
public class AccountBean {
    private String account;
    private String password;
    private String userName;
    private String nickName;
    private String userLogo;

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    // Named as EditUserInfoActivity calls it; it sets nickName.
    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public String getUserLogo() {
        return userLogo;
    }

    public void setUserLogo(String userLogo) {
        this.userLogo = userLogo;
    }
}
