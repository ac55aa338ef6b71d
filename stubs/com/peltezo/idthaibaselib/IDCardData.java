/*
 * Stand-in for the maker's Thai ID card library (not to be had here): the data of one card as a reader
 * read it. Dates are yyyyMMdd; the photo is JPEG bytes.
 */
package com.peltezo.idthaibaselib;

public class IDCardData {
    public String nationalID;
    public String thaiTitleName;
    public String thaiFirstName;
    public String thaiMiddleName;
    public String thaiLastName;
    public String englishTitleName;
    public String englishFirstName;
    public String englishMiddleName;
    public String englishLastName;
    public String birthDate;
    public String sex;
    public String address;
    public String moo;
    public String trok;
    public String soi;
    public String thanon;
    public String tumbol;
    public String amphur;
    public String province;
    public String issuePlace;
    public String issueDate;
    public String expireDate;
    public String chipID;
    public String requestNo;
    public String laserID;
    private final byte[] photo;

    public IDCardData(byte[] photo) {
        this.photo = photo;
    }

    public byte[] getPhoto() {
        return photo;
    }
}
