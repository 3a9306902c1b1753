/*
 * Demonstrates the CustomJobEngine phases with simulated work. doJob reads a "batch" flag from the
 * job parameters and then either queues batches through sendBatch or processes records in its own
 * loop. doJobBatch handles one queued batch, and doJobFinalize writes a closing log line. doJob
 * returns 0 once its batches are queued, 1 on success, and 2 on abort or a simulated failure.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;

import java.util.Calendar;

import org.json.JSONObject;

public class CustomJobEngineExample extends CustomJobEngine {

	public int doJob(String jobParameterJSON, Bjob job,
			BjobHistory jobHistory) throws Exception {
		logger.info("Starting custom job");

		writeLog(Calendar.getInstance().getTime() + ": Custom Job started.");
		writeLog(Calendar.getInstance().getTime() + ": jobParameterJSON="
				+ jobParameterJSON);
		String customLogpath = env.getConfig("custom.log.path");
		writeLog(Calendar.getInstance().getTime() + ": customLogpath="
				+ customLogpath);

		writeLog(Calendar.getInstance().getTime() + ": systemSession="
				+ systemSession.getBuser().getLogin());
		writeLog(Calendar.getInstance().getTime() + ": jobStarterSession="
				+ jobStarterSession.getBuser().getLogin());
		writeLog(Calendar.getInstance().getTime() + ": jobId=" + jobId);
		flushLog();

		JSONObject jobParameter = new JSONObject(jobParameterJSON);
		// JSONObject.getString throws if "batch" is missing. Any value other than 1, t, true, y or
		// yes, in any case, selects the single-threaded branch.
		String batchesStr = jobParameter.getString("batch");
		boolean doBatches = false;
		if (batchesStr.equalsIgnoreCase("1")
				|| batchesStr.equalsIgnoreCase("t")
				|| batchesStr.equalsIgnoreCase("true")
				|| batchesStr.equalsIgnoreCase("y")
				|| batchesStr.equalsIgnoreCase("yes")) {
			doBatches = true;
		}

		if (doBatches) {
			writeLog(Calendar.getInstance().getTime()
					+ ": initalizing batches");

			int total = 10000;
			updateTotalCount(total);

			// Gives 10000 / 200 = 50 batches, with batchStartVal running from 1 to 50. An abort
			// detected after any send returns 2 and leaves the remaining batches unsent.
			int batches = total / 200;
			for (int i = 1; i <= batches; i++) {
				JSONObject batchParameter = new JSONObject();
				batchParameter.put("somekey", "somevalue" + i);
				batchParameter.put("batchStartVal", String.valueOf(i));
				sendBatch(batchParameter.toString());
				if(checkAbortStatus()){//abort requested
					return 2;
				}
			}
			writeLog(Calendar.getInstance().getTime() + ": initialized "
					+ batches + " batches");
			flushLog();
			// Returning here means only the single-threaded branch can reach the simulated failure
			// below.
			return 0;
		} else {
			writeLog(Calendar.getInstance().getTime()
					+ ": start single threaded job");
			// process
			long total = 500 * 10;
			// Five passes of 1000 records each bring the processing count to exactly this 5000
			// total, with a 30-second sleep per pass.
			updateTotalCount(total);
			for (int i = 0; i < 5; i++) {
				Thread.sleep(30000);
				writeLog(Calendar.getInstance().getTime()
						+ ": processed 1000 records");
				flushLog();
				updateProcessingCount(1000);
				flushHistory();
				if(checkAbortStatus()){//abort requested
					return 2;
				}
			}
		}

		// simulate a failure in about one run out of ten
		double random = Math.random() * 100;
		// Math.random() * 100 lies in [0, 100), so values from 0 to 10 end the job with status 2
		// and a logged error.
		if (random <= 10) {
			writeLog(Calendar.getInstance().getTime()
					+ ": Custom Job completed with error.");
			flushLog();
			return 2;
		}

		writeLog(Calendar.getInstance().getTime() + ": Custom Job completed.");
		flushLog();
		// return status
		return 1;
	}

	/**
	 * Checks for an abort both before and after the work and returns false in either case. Each
	 * batch adds 200 to the processing count, so 50 batches reach the 10000 total that doJob set.
	 */
	public boolean doJobBatch(String batchParameterJSON, String jobParameterJSON)
			throws Exception {
		if (checkAbortStatus()) {
			return false;
		}

		writeLog(Calendar.getInstance().getTime() + ":[" + batchId
				+ "] starting batch " + batchId + " for job " + jobId);
		writeLog(Calendar.getInstance().getTime() + ":[" + batchId
				+ "] jobParameterJSON=" + jobParameterJSON);
		writeLog(Calendar.getInstance().getTime() + ":[" + batchId
				+ "] batchParameterJSON=" + batchParameterJSON);
		flushLog();

		JSONObject batchParameter = new JSONObject(batchParameterJSON);
		String somekey = batchParameter.getString("somekey");
		String batchStartVal = batchParameter.getString("batchStartVal");

		writeLog(Calendar.getInstance().getTime()
				+ ": somekey=" + somekey);
		writeLog(Calendar.getInstance().getTime()
				+ ": batchStartVal=" + batchStartVal);

		// process batch
		Thread.sleep(10000);

		updateProcessingCount(200);
		flushHistory();

		if (checkAbortStatus()) {
			return false;
		}

		writeLog(Calendar.getInstance().getTime() + ":[" + batchId
				+ "] finished batch " + batchId);
		flushLog();

		return true;
	}

	/**
	 * Only logs and flushes, returning true; closing the log is left to finalizeEnd.
	 */
	@Override
	public boolean doJobFinalize(String  jobParameterJSON, Bjob job, BjobHistory jobHistory)
			throws Exception {
		writeLog(Calendar.getInstance().getTime() + ": Custom Job completed.");
		flushLog();
		return true;
	}

}
