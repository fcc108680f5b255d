/*
 * Holds the dialing data for one country: country name, ISO code, ccc, icp and nnl, plus a
 * selected flag that starts false. It can be passed through a Parcel and sorts by country name.
 */
package co.nortevo;

import android.os.Parcel;
import android.os.Parcelable;

public class DialPlan implements Parcelable, Comparable<DialPlan> {
    private String country, iso_country_code;
    String ccc;
    String icp;
    int nnl;
    private boolean selected = false;


    /**
     * Rebuilds instances through the Parcel constructor. newArray gives typed arrays for lists of
     * plans.
     */
    public static final Parcelable.Creator<DialPlan> CREATOR = new Parcelable.Creator<DialPlan>() {
        public DialPlan createFromParcel(Parcel in) {
            return new DialPlan(in);
        } public DialPlan[] newArray(int size) {
            return new DialPlan[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: four strings, one int, one boolean. The string
     * array must have length 4 to match the written array.
     */
    public DialPlan(Parcel in){

        String [] data = new String[4];
        int[] data1 = new int[1];
        boolean[] data2  = new boolean[1];

        in.readStringArray(data);
        country = data[0];
        iso_country_code = data[1];
        ccc = data[2];
        icp = data[3];

        in.readIntArray(data1);
        nnl = data1[0];

        in.readBooleanArray(data2);
        selected = data2[0];
    }
    public DialPlan(String country, String iso_country_code, String ccc, int nnl, String icp) {
        this.country = country;
        this.iso_country_code = iso_country_code;
        this.ccc = ccc;
        this.nnl = nnl;
        this.icp = icp;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public String getISOCode() {
        return iso_country_code;
    }
    public String getCCC() {
        return ccc;
    }
    public void setCCC(String ccc) {
        this.ccc = ccc;
    }
    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{
                country, iso_country_code, ccc, icp
        });
        dest.writeIntArray(new int[]{nnl});
        dest.writeBooleanArray(new boolean[]{selected});
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Compares country names only, so two plans for the same country compare equal. A null country
     * throws NullPointerException.
     */
    @Override
    public int compareTo(DialPlan another) {
        return this.country.compareTo(another.country);
    }

}
