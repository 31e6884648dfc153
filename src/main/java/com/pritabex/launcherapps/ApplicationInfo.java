/*
 * Holds one launchable app's label, launch intent and icon, and is Parcelable so lists of them can
 * travel in fragment argument Bundles. setActivity builds the launch intent. equals and hashCode
 * compare by title and by the class name of the intent's component. writeToParcel and
 * readFromParcel must keep the same field order: title, intent, filtered flag, icon bitmap.
 */
package com.pritabex.launcherapps;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 应用信息实体类
 */
public class ApplicationInfo implements Parcelable {

    /**
     * 应用名
     */
    public String title;

    /**
     * 启动这个应用所需要的Intent
     */
    public Intent intent;

    /**
     * 应用的图标
     */
    public Drawable icon;

    /**
     * Not read anywhere here except in parceling, where it is carried as one byte.
     */
    public boolean filtered;

    /**
     * Required by Parcelable to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<ApplicationInfo> CREATOR = new Parcelable.Creator<ApplicationInfo>() {
        public ApplicationInfo createFromParcel(Parcel source) {
            return new ApplicationInfo(source);
        }

        public ApplicationInfo[] newArray(int size) {
            return new ApplicationInfo[size];
        }
    };

    public ApplicationInfo() {
    }

    public ApplicationInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 设置应用的相关信息(例如:启动应用的Intent)
     */
    public final void setActivity(ComponentName className, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(className);
        // setFlags replaces any flags already set rather than adding to them.
        intent.setFlags(launchFlags);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ApplicationInfo)) {
            return false;
        }
        final ApplicationInfo that = (ApplicationInfo) other;
        // Requires this object's title, intent and component to be non-null; the other object's
        // intent and component must be non-null too.
        return title.equals(that.title)
                && intent.getComponent().getClassName()
                        .equals(that.intent.getComponent().getClassName());
    }

    @Override
    public int hashCode() {
        int result;
        result = (title != null ? title.hashCode() : 0);
        // Uses the same fields as equals, so equal objects get equal hashes. The intent and its
        // component must be non-null.
        final String name = intent.getComponent().getClassName();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeParcelable(intent, flags);
        dest.writeByte((byte) (filtered ? 1 : 0));
        // The icon must be a BitmapDrawable; any other Drawable fails this cast.
        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        dest.writeParcelable(bitmap, flags);

    }

    private void readFromParcel(Parcel in) {
        title = in.readString();
        intent = in.readParcelable(this.getClass().getClassLoader());
        filtered = in.readByte() != 0;
        Bitmap iconBM = in.readParcelable(this.getClass().getClassLoader());
        // After unparceling, the icon is always a BitmapDrawable wrapping the parceled bitmap.
        icon = new BitmapDrawable(iconBM);
    }
}
