/*
 * Holds one drug line of an electronic prescription: its own guid, the parent prescription's guid,
 * the drug name, the count and the usage instructions, all kept as strings. Parcelable support
 * lets it travel in Intents and Bundles. writeToParcel and the Parcel constructor move the five
 * fields in the same fixed order. CREATOR links them for the Android framework.
 */
package cn.lorlelia.lorlelia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 电子处方-药品
 *
 */
public class PrescriptionDrugInfo implements Parcelable{
	//电子处方-药品表guid
	private String guid;
	//电子处方表guid
	private String prescriptionGuid;
	//药品名称
	private String drugName;
	//药品数量
	private String drugCount;
	//药品服法
	private String instruction;
	
	/**
	 * Android looks up this static field by name to rebuild instances and arrays from a Parcel, so
	 * it must stay public, static and named CREATOR.
	 */
	public static final Creator<PrescriptionDrugInfo> CREATOR = new Creator<PrescriptionDrugInfo>() {

        @Override
        public PrescriptionDrugInfo[] newArray(int size) {
            return new PrescriptionDrugInfo[size];
        }

        @Override
        public PrescriptionDrugInfo createFromParcel(Parcel in) {
            return new PrescriptionDrugInfo(in);
        }
    };
    
    /**
     * Leaves every field null, so the object can be filled through its setters.
     */
    public PrescriptionDrugInfo(){
    	
    }

    /**
     * The read order must match writeToParcel exactly. Swapping two fields would silently move
     * their values into each other.
     */
    public PrescriptionDrugInfo(Parcel in) {
    	this.guid=in.readString();
    	this.prescriptionGuid=in.readString();
    	this.drugName=in.readString();
    	this.drugCount=in.readString();
    	this.instruction=in.readString();
    }

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.guid);
		dest.writeString(this.prescriptionGuid);
		dest.writeString(this.drugName);
		dest.writeString(this.drugCount);
		dest.writeString(this.instruction);
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getPrescriptionGuid() {
		return prescriptionGuid;
	}

	public void setPrescriptionGuid(String prescriptionGuid) {
		this.prescriptionGuid = prescriptionGuid;
	}

	public String getDrugName() {
		return drugName;
	}

	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}

	public String getDrugCount() {
		return drugCount;
	}

	public void setDrugCount(String drugCount) {
		this.drugCount = drugCount;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

}
