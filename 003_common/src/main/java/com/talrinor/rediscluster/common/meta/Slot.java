/*
 * Mutable record of one partition number plus its owning node, the node it comes from, a version
 * and two migration flags. hex2Slots builds one per set bit, with the bit position as value and
 * the given node name. Equality and hashing look only at the number.
 */
package com.talrinor.rediscluster.common.meta;

public class Slot {

    private int value;
    
    private boolean isMigraging;
    
    private String dataNodeName;

    private String fromDataNodeName;

    private int version;

    private boolean migrateCompleted;

    
    /**
     * Leaves value at 0 and both node names null.
     */
    public Slot() {

    }
    
    public Slot(int value) {
        super();
        this.value = value;
    }

    public Slot(int value, String dataNodeName) {
        super();
        this.value = value;
        this.dataNodeName = dataNodeName;
    }

    public boolean isMigrateCompleted() {
        return migrateCompleted;
    }

    public void setMigrateCompleted(boolean migrateCompleted) {
        this.migrateCompleted = migrateCompleted;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFromDataNodeName() {
        return fromDataNodeName;
    }

    public void setFromDataNodeName(String fromDataNodeName) {
        this.fromDataNodeName = fromDataNodeName;
    }

    public boolean isMigraging() {
        return isMigraging;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + value;
        return result;
    }

    /**
     * Node names, version and flags are ignored, so slot 5 on node A equals slot 5 on node B and a
     * HashSet keeps only one of them; changing value while the Slot sits in a hash collection
     * leaves it filed under its old hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Slot other = (Slot) obj;
        if (value != other.value)
            return false;
        return true;
    }

    public void setMigraging(boolean isMigraging) {
        this.isMigraging = isMigraging;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getDataNodeName() {
        return dataNodeName;
    }

    public void setDataNodeName(String dataNodeName) {
        this.dataNodeName = dataNodeName;
    }

    
    
}
