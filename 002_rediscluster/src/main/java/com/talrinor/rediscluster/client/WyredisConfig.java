/*
 * Holds the write and read parallelism values, both 1 by default, with value equality over the
 * two.
 */
package com.talrinor.rediscluster.client;

public class WyredisConfig {
	private int writeParallel = 1;
	private int readParallel = 1;

	public WyredisConfig() {
		this(1, 1);
	}

	public WyredisConfig(int writeParallel, int readParallel) {
		this.writeParallel = writeParallel;
		this.readParallel = readParallel;
	}

	public int getWriteParallel() {
		return writeParallel;
	}

	public void setWriteParallel(int writeParallel) {
		this.writeParallel = writeParallel;
	}

	public int getReadParallel() {
		return readParallel;
	}

	public void setReadParallel(int readParallel) {
		this.readParallel = readParallel;
	}

	/**
	 * Standard 31-multiplier hash over both fields; for the default (1, 1): 31*1+1 = 32, then
	 * 31*32+1 = 993.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + readParallel;
		result = prime * result + writeParallel;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a WyredisConfig, even with
		// matching values.
		if (getClass() != obj.getClass())
			return false;
		WyredisConfig other = (WyredisConfig) obj;
		if (readParallel != other.readParallel)
			return false;
		if (writeParallel != other.writeParallel)
			return false;
		return true;
	}
}
