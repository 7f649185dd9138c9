/*
 * Mutable bean holding a migration flag and three strings, one named after each MigrateType state,
 * compared by value over all four fields.
 */
package com.talrinor.rediscluster.common.meta;

public class AppVersionConfig {

    private boolean ismigrate;

    private String  unmigrate;

    private String  migrating;

    private String  migrated;

    public boolean isIsmigrate() {
        return ismigrate;
    }

    public void setIsmigrate(boolean ismigrate) {
        this.ismigrate = ismigrate;
    }

    public String getUnmigrate() {
        return unmigrate;
    }

    public void setUnmigrate(String unmigrate) {
        this.unmigrate = unmigrate;
    }

    public String getMigrating() {
        return migrating;
    }

    public void setMigrating(String migrating) {
        this.migrating = migrating;
    }

    public String getMigrated() {
        return migrated;
    }

    public void setMigrated(String migrated) {
        this.migrated = migrated;
    }

    /**
     * Hashes exactly the four fields that equals compares, so equal configs hash alike; 1231 and
     * 1237 are the values Boolean.hashCode gives for true and false, and a null string adds 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (ismigrate ? 1231 : 1237);
        result = prime * result + ((migrated == null) ? 0 : migrated.hashCode());
        result = prime * result + ((migrating == null) ? 0 : migrating.hashCode());
        result = prime * result + ((unmigrate == null) ? 0 : unmigrate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes rather than using instanceof means a subclass instance never equals an
        // AppVersionConfig, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        AppVersionConfig other = (AppVersionConfig) obj;
        if (ismigrate != other.ismigrate)
            return false;
        // Each string field matches only when both are null or both are equal strings, so null and
        // an empty string differ.
        if (migrated == null) {
            if (other.migrated != null)
                return false;
        } else if (!migrated.equals(other.migrated))
            return false;
        if (migrating == null) {
            if (other.migrating != null)
                return false;
        } else if (!migrating.equals(other.migrating))
            return false;
        if (unmigrate == null) {
            if (other.unmigrate != null)
                return false;
        } else if (!unmigrate.equals(other.unmigrate))
            return false;
        return true;
    }

}
