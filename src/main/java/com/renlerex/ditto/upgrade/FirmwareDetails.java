/*
 * Immutable firmware filename and numeric version, filled through the nested Builder and copied
 * once into final fields by the package-private constructor.
 */
package com.renlerex.ditto.upgrade;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class FirmwareDetails {
    private final String mFilename;
    private final double mVersion;

    FirmwareDetails(@NonNull Builder builder) {
        mFilename = builder.mFilename;
        mVersion = builder.mVersion;
    }

    public String getFilename() {
        return mFilename;
    }

    public double getVersion() {
        return mVersion;
    }

    public boolean isValid() {
        // An unset Builder leaves version 0.0 and filename null, so both fail here; version 1.5
        // with "fw.zip" is valid, version 1.5 with "" is not.
        return (mVersion > 0) && !TextUtils.isEmpty(mFilename);
    }

    public static class Builder {
        String mFilename;
        double mVersion;

        public Builder setFilename(@NonNull String filename) {
            mFilename = filename;
            return this;
        }

        public Builder setVersion(double version) {
            mVersion = version;
            return this;
        }

        public FirmwareDetails build() {
            return new FirmwareDetails(this);
        }
    }
}
