/*
 * Holds one user's device key pair as fifteen string columns, together with the user id and an
 * update stamp. getPrivateKey and getPublicKey rebuild the two keys by joining fixed subsets of
 * the columns in ascending order. That order is part of the stored format, so changing either
 * method, or the way the columns are filled, breaks keys that are already stored.
 */
package za.co.lannelor.domain;

/**
 * The device key pair of one user, kept split over fifteen columns as LicenceUtil.buildCheckSum
 * splits it: the private key in check 1, 3, 5, 7-11, 13 and 14, the public key in 2, 4, 6, 12 and 15.
 */
public class ApplicationChecksum {
    /**
     * The owning user. LannelorApplication.setUser loads the checksum by this id whenever the
     * current user changes.
     */
    private int userId;
    private long updated;
    private String check1;
    private String check2;
    private String check3;
    private String check4;
    private String check5;
    private String check6;
    private String check7;
    private String check8;
    private String check9;
    private String check10;
    private String check11;
    private String check12;
    private String check13;
    private String check14;
    private String check15;

    /**
     * Joins ten columns in the order 1, 3, 5, 7, 8, 9, 10, 11, 13, 14; for example, pieces "ab",
     * "cd" and "ef" in check1, check3 and check5 give a key starting "abcdef". A null column is
     * appended as the text null, because that is how Java string concatenation converts null.
     */
    public static String getPrivateKey(ApplicationChecksum c) {
        return c.check1 + c.check3 + c.check5 + c.check7 + c.check8 + c.check9 + c.check10 + c.check11
                + c.check13 + c.check14;
    }

    /**
     * Joins columns 2, 4, 6, 12 and 15 in that order, with the same treatment of null columns as
     * getPrivateKey.
     */
    public static String getPublicKey(ApplicationChecksum c) {
        return c.check2 + c.check4 + c.check6 + c.check12 + c.check15;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getCheck1() {
        return check1;
    }

    public void setCheck1(String check1) {
        this.check1 = check1;
    }

    public String getCheck2() {
        return check2;
    }

    public void setCheck2(String check2) {
        this.check2 = check2;
    }

    public String getCheck3() {
        return check3;
    }

    public void setCheck3(String check3) {
        this.check3 = check3;
    }

    public String getCheck4() {
        return check4;
    }

    public void setCheck4(String check4) {
        this.check4 = check4;
    }

    public String getCheck5() {
        return check5;
    }

    public void setCheck5(String check5) {
        this.check5 = check5;
    }

    public String getCheck6() {
        return check6;
    }

    public void setCheck6(String check6) {
        this.check6 = check6;
    }

    public String getCheck7() {
        return check7;
    }

    public void setCheck7(String check7) {
        this.check7 = check7;
    }

    public String getCheck8() {
        return check8;
    }

    public void setCheck8(String check8) {
        this.check8 = check8;
    }

    public String getCheck9() {
        return check9;
    }

    public void setCheck9(String check9) {
        this.check9 = check9;
    }

    public String getCheck10() {
        return check10;
    }

    public void setCheck10(String check10) {
        this.check10 = check10;
    }

    public String getCheck11() {
        return check11;
    }

    public void setCheck11(String check11) {
        this.check11 = check11;
    }

    public String getCheck12() {
        return check12;
    }

    public void setCheck12(String check12) {
        this.check12 = check12;
    }

    public String getCheck13() {
        return check13;
    }

    public void setCheck13(String check13) {
        this.check13 = check13;
    }

    public String getCheck14() {
        return check14;
    }

    public void setCheck14(String check14) {
        this.check14 = check14;
    }

    public String getCheck15() {
        return check15;
    }

    public void setCheck15(String check15) {
        this.check15 = check15;
    }
}
