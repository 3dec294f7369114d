/*
 * Holds a user's profile fields with plain getters and setters, with no logic or validation.
 */
package com.synomex.model;

public class UserProfile {

    int followerCount;
    String email;
    String address;
    String lastName;
    String firstName;
    String city;
    String country;
    String photoUrl;
    String bio;
    String phone;
    /**
     * rank and lastSeen have setters but no getters here, so code outside com.synomex.model can
     * write them but cannot read them through this class.
     */
    int rank;
    long lastSeen;

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getBio() {
        return bio;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getFollowerCount() {
        return followerCount;
    }
}
