/*
 * Listing data with a nested detail record and a filter holder, carried between components as
 * Parcelables. Listing writes title, address, description, rating and then its detail, and its
 * CREATOR reads them back in that order. ListingDetail does the same for its own string, number
 * and tag fields. Listings sort by their detail's createdAt. resolveDisplayName chooses between
 * the owner name and the phone number, based on the tag count and AuthenticatedUser checks.
 */
package com.synomex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class Listing implements Parcelable, Comparable {

    String address;
    String description;
    String title;
    double rating;
    ListingDetail detail;

    public String getAddress() {
        return address;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setDetail(ListingDetail detail) {
        this.detail = detail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ListingDetail getDetail() {
        return detail;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Sorts ascending by detail.createdAt. Both listings need a non-null detail, or this throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Object o) {
        Listing listing = (Listing) o;
        if (getDetail().createdAt > listing.getDetail().createdAt) return 1;
        else if (getDetail().createdAt < listing.getDetail().createdAt) return -1;
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match CREATOR.createFromParcel exactly, because Parcel values carry no
     * names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.address);
        dest.writeString(this.description);
        dest.writeDouble(this.rating);
        // The detail is written with its class info, which readParcelable uses with
        // ListingDetail's class loader to rebuild it; a null detail reads back as null.
        dest.writeParcelable(this.detail, flags);
    }

    /**
     * Plain filter settings. They are not parcelled, so a ListingDetail's filter does not survive
     * a parcel round trip.
     */
    public static class ListingFilter {

        boolean enabled;
        String label;
        String category;
        String query;
        String region;
        int sortOrder;
        int limit;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setSortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCategory() {
            return category;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public String getLabel() {
            return label;
        }
    }

    public static class ListingDetail implements Parcelable {

        String ownerName;
        String phone;
        String email;
        String hours;
        ArrayList<String> tags;

        public ArrayList<String> getTags() {
            return tags;
        }

        int capacity;
        boolean verified;
        String photoUrl;
        int score;
        String website;
        long createdAt;
        ListingFilter filter;
        Contact2 owner;
        Group badge;

        public void setScore(int score) {
            this.score = score;
        }


        public void setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
        }

        public void setFilter(ListingFilter filter) {
            this.filter = filter;
        }

        public void setOwner(Contact2 owner) {
            this.owner = owner;
        }

        public void setBadge(Group badge) {
            this.badge = badge;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }

        public void setTags(ArrayList<String> tags) {
            this.tags = tags;
        }

        public void setVerified(boolean verified) {
            this.verified = verified;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public void setOwnerName(String ownerName) {
            this.ownerName = ownerName;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getWebsite() {
            return website;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public void setWebsite(String website) {
            this.website = website;
        }

        public int getScore() {
            return score;
        }

        public void setHours(String hours) {
            this.hours = hours;
        }

        public ListingFilter getFilter() {
            return filter;
        }

        public Contact2 getOwner() {
            return owner;
        }

        public Group getBadge() {
            return badge;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * verified, filter, owner and badge are not written, so a parcelled copy gets their
         * defaults of false and null. createFromParcel reads the remaining fields in this same
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.photoUrl);
            dest.writeString(this.ownerName);
            dest.writeString(this.phone);
            dest.writeString(this.email);
            dest.writeString(this.website);
            dest.writeString(this.hours);
            dest.writeLong(this.createdAt);
            dest.writeInt(this.capacity);
            dest.writeInt(this.score);
            dest.writeStringList(this.tags);
        }

        public static final Parcelable.Creator<ListingDetail> CREATOR = new Parcelable.Creator<ListingDetail>() {
            public ListingDetail createFromParcel(Parcel source) {
                ListingDetail listingDetail = new ListingDetail();
                listingDetail.photoUrl = source.readString();
                listingDetail.ownerName = source.readString();
                listingDetail.phone = source.readString();
                listingDetail.email = source.readString();
                listingDetail.website = source.readString();
                listingDetail.hours = source.readString();
                listingDetail.createdAt = source.readLong();
                listingDetail.capacity = source.readInt();
                listingDetail.score = source.readInt();
                // readStringList fills an existing list rather than creating one, so an empty list
                // is made first; on a fresh instance tags is null at this point.
                if (listingDetail.tags == null) {
                    listingDetail.tags = new ArrayList<>();
                }
                source.readStringList(listingDetail.tags);
                return listingDetail;
            }

            public ListingDetail[] newArray(int size) {
                return new ListingDetail[size];
            }
        };

        /**
         * Starts from ownerName, and changes the result only when ownerName is non-empty and tags
         * is non-null with exactly one entry. In that case, if the AuthenticatedUser check passes
         * for ownerName but not for phone, the phone is returned instead. Every other path,
         * including more than one tag, yields ownerName, which may be null or empty.
         */
        public String resolveDisplayName() {
            String userCustomName = getOwnerName();
            if (!TextUtils.isEmpty(getOwnerName()) && getTags() != null) {
                if (getTags().size() == 1) {
                    if (AuthenticatedUser.getInstance().belongsToUser(getPhone())) {
                        userCustomName = getOwnerName();
                    } else if (AuthenticatedUser.getInstance().belongsToUser(getOwnerName())) {
                        userCustomName = getPhone();
                    }
                } else {
                    userCustomName = getOwnerName();
                }
            }
            return userCustomName;
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them, so rating is read before detail.
     */
    public static final Parcelable.Creator<Listing> CREATOR = new Parcelable.Creator<Listing>() {
        public Listing createFromParcel(Parcel source) {
            Listing listing = new Listing();
            listing.title = source.readString();
            listing.address = source.readString();
            listing.description = source.readString();
            listing.rating = source.readDouble();
            listing.detail = source.readParcelable(ListingDetail.class.getClassLoader());
            return listing;
        }

        public Listing[] newArray(int size) {
            return new Listing[size];
        }
    };
}
