/*
 * Holds one profile's image resource id and five strings, set once in the constructor and read
 * back through getters, with getProfession returning the profession details.
 */
package com.raltenex.light;

/**
 * One profile of the search results, as ProfileListAdapter shows it.
 */
public class ProfileItem {

    private int image;
    private String id;
    private String name;
    private String phone;
    private String professionDetails;
    private String verificationStatus;

    /**
     * Values are stored as given, with no checks, so a null argument comes back null from its
     * getter.
     */
    public ProfileItem(int image, String id, String name, String phone, String professionDetails, String verificationStatus) {
        this.image = image;
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.professionDetails = professionDetails;
        this.verificationStatus = verificationStatus;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProfession() {
        return professionDetails;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }
}
