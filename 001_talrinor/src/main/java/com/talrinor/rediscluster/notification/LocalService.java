/*
 * Saves a client's data-center id and topology list as JSON in a per-name file under the user
 * path, and reads it back. Each write stamps a format version, and a read rejects a file whose
 * version differs. Neither method throws. A failed save returns false and a failed load returns
 * null, so callers can treat the file as optional.
 */
package com.talrinor.rediscluster.notification;

import com.google.gson.Gson;
import com.talrinor.rediscluster.cc.ApiTopo;
import com.talrinor.rediscluster.util.FileUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalService {
	private static final Logger log = LoggerFactory.getLogger(LocalService.class);
	private static final String LOCAL_FILE_NAME_PREFIX = "r2mClient-";
	private static final String LOCAL_FILE_NAME_SUFFIX = ".cache";
	private static final String LOCAL_PATH_NAME = "/r2mClient/";
	private static final int FILE_VERSION = 0;

	/**
	 * Returns true only when the user path is known and the write did not throw. It also sets the
	 * version on the caller's data object.
	 */
	public boolean config2Local(String fullName, LocalData data) {
		boolean success = false;
		String path = FileUtil.getUserPath();
		if (null != path) {
			data.setVersion(FILE_VERSION);
			String json = new Gson().toJson(data);
			// For example, the full name app.g becomes r2mClient-app.g.cache inside the r2mClient
			// folder of the user path.
			String fileName = LOCAL_FILE_NAME_PREFIX + fullName + LOCAL_FILE_NAME_SUFFIX;
			try {
				FileUtil.write2File(path + LOCAL_PATH_NAME, fileName, json);
				log.info("[LocalService] config2Local success ! {} -> {}", path + LOCAL_PATH_NAME, fileName);
				success = true;
			} catch (Exception e) {
				log.warn("[LocalService] config2Local failed ! {} -> {}", path + LOCAL_PATH_NAME, fileName);
			}
		} else {
			log.warn("[LocalService] getClassPath failed !");
		}
		return success;
	}

	public LocalData configFromLocal(String fullName) {
		String path = FileUtil.getUserPath();
		if (null != path) {
			String fileName = LOCAL_FILE_NAME_PREFIX + fullName + LOCAL_FILE_NAME_SUFFIX;
			try {
				String json = FileUtil.readFromFile(path + LOCAL_PATH_NAME + fileName);
				LocalData data = new Gson().fromJson(json, LocalData.class);
				// A different version returns null. If the version is missing or the file is
				// empty, unboxing throws here, and the catch also returns null.
				if (data.getVersion() != FILE_VERSION) {
					return null;
				}
				log.info("[LocalService] configFromLocal success ! {} -> {}", path + LOCAL_PATH_NAME, fileName);
				return data;
			} catch (Exception e) {
				log.warn("[LocalService] configFromLocal failed ! {} -> {}", path + LOCAL_PATH_NAME, fileName);
				return null;
			}
		} else {
			log.warn("[LocalService] getClassPath failed !");
			return null;
		}
	}

	/**
	 * Gson-serialized record of the saved state. The constructor leaves version null, and
	 * config2Local fills it in.
	 */
	public static class LocalData {
		private Integer dcId;
		private Integer version;
		private List<ApiTopo> topo;

		public LocalData(Integer dcId, List<ApiTopo> topo) {
			this.dcId = dcId;
			this.topo = topo;
		}

		public void setTopo(List<ApiTopo> topo) {
			this.topo = topo;
		}

		public List<ApiTopo> getTopo() {
			return this.topo;
		}

		public void setVersion(Integer version) {
			this.version = version;
		}

		public Integer getVersion() {
			return this.version;
		}

		public void setDcId(Integer dcId) {
			this.dcId = dcId;
		}

		public Integer getDcId() {
			return this.dcId;
		}
	}
}
