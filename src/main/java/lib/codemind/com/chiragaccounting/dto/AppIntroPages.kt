/*
 * Holds one intro page's title, text and drawable id and lets it travel through a Parcel, writing
 * and reading the fields in the same order: title, text, drawable.
 */
package lib.codemind.com.chiragaccounting.dto

import android.arch.lifecycle.ViewModel
import android.os.Parcel
import android.os.Parcelable

class AppIntroPages(val title: String, val text: String, val drawable: Int) : ViewModel(), Parcelable {
    /**
     * Both strings are asserted non-null, so a parcel holding a null string throws here.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeInt(drawable)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppIntroPages> {
        override fun createFromParcel(parcel: Parcel): AppIntroPages {
            return AppIntroPages(parcel)
        }

        override fun newArray(size: Int): Array<AppIntroPages?> {
            return arrayOfNulls(size)
        }
    }
}
