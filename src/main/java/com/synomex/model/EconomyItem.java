package com.synomex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ride or service category shown under the map (for example a ride type with its fare), as
 * the page's category list gives it.
 */
public class EconomyItem implements Parcelable {

    private String rideType;
    private String groupName;
    private String speciality;
    private String category;
    private String imagePath;
    private String fare;

    public String getRideType() {
        return rideType;
    }

    public void setRideType(String rideType) {
        this.rideType = rideType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    /**
     * The category name is the item's title in the category grid.
     */
    public String getTitle() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIconUrl() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rideType);
        dest.writeString(groupName);
        dest.writeString(speciality);
        dest.writeString(category);
        dest.writeString(imagePath);
        dest.writeString(fare);
    }

    public static final Creator<EconomyItem> CREATOR = new Creator<EconomyItem>() {
        @Override
        public EconomyItem createFromParcel(Parcel source) {
            EconomyItem item = new EconomyItem();
            item.rideType = source.readString();
            item.groupName = source.readString();
            item.speciality = source.readString();
            item.category = source.readString();
            item.imagePath = source.readString();
            item.fare = source.readString();
            return item;
        }

        @Override
        public EconomyItem[] newArray(int size) {
            return new EconomyItem[size];
        }
    };
}
