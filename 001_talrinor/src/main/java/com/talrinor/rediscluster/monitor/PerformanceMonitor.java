/*
 * Runs a periodic background task that reports collected TP statistics, adjusts how often the slot
 * cache is lazily refreshed, and pings all nodes. start, cancel and close are synchronized and
 * move the monitor through STAND_BY, RUNNING, CANCELLED and CLOSED. A cancelled monitor can be
 * started again, while a closed one stays closed. The task acts only once a reporter and a
 * connection handler have been set.
 */
package com.talrinor.rediscluster.monitor;

import com.talrinor.r2m.client.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.exceptions.JedisConnectionException;
import com.talrinor.r2m.client.jedis.exceptions.JedisSocketTimeoutException;
import com.talrinor.rediscluster.exeption.R2mNullClientException;
import com.talrinor.rediscluster.util.R2mTimer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceMonitor implements Closeable {

	private enum Status {STAND_BY, RUNNING, CANCELLED, CLOSED}

	private static Logger log = LoggerFactory.getLogger(PerformanceMonitor.class);

	public static final String PERFORMANCE_MONITOR_PREFIX = "__R2MPerformanceMonitor__";
	public static final int DEFAULT_HISTORY_LENGTH = 720;
	/**
	 * 1000*60*30 is 1,800,000, thirty minutes in milliseconds; the refresh interval moves between
	 * the 300,000 minimum and this cap.
	 */
	public static final long REFRESH_CACHE_MAX_INTERVAL = 1000 * 60 * 30;
	public static final long REFRESH_CACHE_MIN_INTERVAL = 1000 * 60 * 5;
	public static final long REFRESH_STEP_UP_INTERVAL = 1000 * 60 * 5;

	private volatile TPStatBuffer statBuffer;
	private TickTock tickTock;
	private long period;
	private Status status;
	private volatile TPStatReporter tpStatReporter = null;
	private volatile JedisClusterConnectionHandler connectionHandler = null;

	/**
	 * After a background refresh the interval drops to the minimum. Each later tick without a
	 * refresh adds one step: 600,000, 900,000, 1,200,000, 1,500,000, then 1,800,000, where it
	 * stays.
	 */
	public volatile long refreshCacheInterval = REFRESH_CACHE_MAX_INTERVAL;

	public TPStatBuffer getStatBuffer() {
		return statBuffer;
	}

	/**
	 * <p>
	 * 构造一个实时服务特征监控器。
	 * </p>
	 *
	 * @param interval 统计的周期间隔
	 */
	public PerformanceMonitor(long interval) {
		period = interval;
		status = Status.STAND_BY;
		log.debug("[PerformanceMonitor] standby , period {}", period);
	}

	/**
	 * <p>
	 * 设置监控数据处理控制器。
	 * </p>
	 *
	 */
	public void setTpStatReporter(TPStatReporter tpStatReporter) {
		log.debug("[PerformanceMonitor] setup TPStatReporter");
		this.tpStatReporter = tpStatReporter;
	}

	public void setConnectionHandler(JedisClusterConnectionHandler connectionHandler) {
		log.debug("[PerformanceMonitor] setup ConnectionHandler");
		this.connectionHandler = connectionHandler;
	}

	/**
	 * <p>
	 * 启动监视器
	 * </p>
	 *
	 */
	public synchronized void start() {
		switch (status) {
			case RUNNING:
				return;
			case STAND_BY:
			case CANCELLED:
				// 重新启动
				tickTock = new TickTock();
				// The task first runs after a delay of 10 and then repeats every period given to
				// the constructor; each start creates a new buffer, so statistics never carry
				// over.
				R2mTimer.schedule(tickTock, 10, period);
				statBuffer = new TPStatBuffer();
				status = Status.RUNNING;
				log.info("[PerformanceMonitor] new schedule task");
				break;
			case CLOSED:
				log.debug("[PerformanceMonitor] I am already closed");
				break;
			default:
				log.debug("[PerformanceMonitor] ????");
				break;
		}
	}

	/**
	 * <p>
	 * 停止监视器
	 * </p>
	 *
	 */
	public synchronized void cancel() {
		if (status == Status.RUNNING) {
			status = Status.CANCELLED;
			R2mTimer.cancel(tickTock);
			log.info("[PerformanceMonitor] schedule task stopped");
			statBuffer = null;
		}
	}

	/**
	 * 控制频率
	 *
	 */
	private class TickTock extends TimerTask {

		// 状态检查
		private boolean isRunning() {
			// Checked before each phase of run, so a cancel or close that lands between phases
			// stops the remaining work.
			return (tpStatReporter != null)
					&& (status == Status.RUNNING)
					&& (connectionHandler != null);
		}

		public void run() {
			/*
			 * execute report
			 */
			try {
				if (isRunning()) {
					String stat = statBuffer.getTPStat().toString();
					// The snapshot is taken and the buffer cleared on each tick, so each report
					// covers one period.
					statBuffer.clear();
					// A pause of 0 to 49 milliseconds keeps monitors that tick together from
					// reporting at the same instant.
					Thread.sleep(new Random().nextInt(50));
					tpStatReporter.updateTPStat(PERFORMANCE_MONITOR_PREFIX, stat, DEFAULT_HISTORY_LENGTH);
					// 更新路由表
					if(connectionHandler.renewSlotCacheLazy(refreshCacheInterval)){
						log.info("[R2M] SlotCache updated in background");
						refreshCacheInterval = REFRESH_CACHE_MIN_INTERVAL;
					} else if (refreshCacheInterval != REFRESH_CACHE_MAX_INTERVAL) {
						refreshCacheInterval += REFRESH_STEP_UP_INTERVAL;
						if (refreshCacheInterval > REFRESH_CACHE_MAX_INTERVAL) {
							refreshCacheInterval = REFRESH_CACHE_MAX_INTERVAL;
						}
					}
				}
			} catch (RuntimeException | InterruptedException e) {
				//不影响业务逻辑
			}

			/*
			 * execute ping
			 */
			try {
				// Runs even when the report phase failed, because that phase catches its own
				// runtime and interrupt exceptions.
				if (isRunning()) {
					connectionHandler.pingAllNodes();
				}
			} catch (R2mNullClientException e) {
			} catch (RuntimeException e) {
				String message = e.getMessage();
				// A read timeout is recognised by a message that starts with the
				// JedisSocketTimeoutException class name and does not mention
				// JedisConnectionException; it is only logged. Any other failure also triggers a
				// slot cache renewal, guarded so that no exception leaves run.
				if (message != null && message.startsWith(JedisSocketTimeoutException.class.getName())
						&& !message.contains(JedisConnectionException.class.getName())) {
					log.error("[R2M] background connection checking socketTimeout : Read timed out !");
				} else {
					log.error("[R2M] background connection checking error : {} {}", e.getClass().getName(), message);
					//update slot cache automatically
					try {
						log.info("[R2M] updating slot cache");
						if (isRunning()) {
							connectionHandler.renewSlotCacheIfNeed();
						}
					} catch (RuntimeException e1) {
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * 关闭控制器
	 * </p>
	 *
	 */
	@Override
	public synchronized void close() throws IOException {
		// Repeated close calls do nothing; cancel runs first, so the timer task stops before the
		// reporter is shut down.
		if (status != Status.CLOSED) {
			cancel();
			status = Status.CLOSED;
			if (tpStatReporter != null) {
				tpStatReporter.shutdownReporter();
			}
			log.info("[PerformanceMonitor] closed ! ");
		}
	}

	/**
	 * <p>
	 * 默认数据捕获并输出到日志。
	 * </p>
	 *
	 */
	public static class DefaultReporter implements TPStatReporter {
		private Logger log = LoggerFactory.getLogger(DefaultReporter.class);

		@Override
		public void updateTPStat(String prefix, String stat, int historyCnt) {
			// Only the stat string is logged; prefix and history count are ignored, and clearing
			// and shutdown do nothing.
			log.info(stat);
		}

		@Override
		public void clearTPStat(String prefix) {

		}

		@Override
		public void shutdownReporter() {

		}

	}
}
