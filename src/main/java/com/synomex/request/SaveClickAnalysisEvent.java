/*
 * Reads the click log file line by line, turns each line into a JSON object and sends them all,
 * with the device name, app version and OS release, as "SaveClickAnalysis". The number of lines
 * read is stored in sentLineCount. handleResponse later removes exactly that many lines from the
 * start of the file. An instance should therefore see one buildParams followed by its response: a
 * second buildParams resets and recounts the lines before the earlier response is handled.
 */
package com.synomex.request;

import android.content.Context;
import android.os.Build;

import com.synomex.utils.AppUtils;
import com.synomex.utils.FileUtils;
import com.synomex.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import com.synomex.utils.KinsisLogger;

/**
 * Uploads click records stored in the log file and removes the sent records once a response
 * arrives.
 */
public class SaveClickAnalysisEvent extends RestClientRequest {

    /**
     * Counts every line read, including lines that failed to parse. Example: three lines with the
     * second malformed give a two-element array and a count of 3, so all three are removed later.
     */
    private int sentLineCount = 0;

    public SaveClickAnalysisEvent(Context context){
        super(context);
    }
    private JSONArray readEmitDataFromFile() {

        JSONArray jsonArray = new JSONArray();
        // Reset on each read, so the count always matches the most recent buildParams.
        sentLineCount = 0;

        File logFile = AppUtils.getLogFile();
        // A missing file gives an empty array and a count of 0. removeSentLines then returns false
        // without touching anything.
        if (!FileUtils.exists(logFile)) {
            return jsonArray;
        }

        BufferedReader br = null;

        try {

            br = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = br.readLine()) != null) {
                // Incremented before parsing, so skipped lines are still counted as sent.
                sentLineCount++;
                try {
                    JSONObject jsonObject = new JSONObject(line);
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    // A malformed line is left out of the array but stays counted, so it is
                    // dropped with the sent lines.
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            KinsisLogger.logDebug("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : FileNotFoundException = " + e.getMessage());
            LogUtils.error(LogUtils.class.getSimpleName() + " : file not found error");
            e.printStackTrace();
        } catch (IOException e) {
            KinsisLogger.logDebug("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : IOException = " + e.getMessage());
            LogUtils.error(LogUtils.class.getSimpleName() + " : read  init file error");
            e.printStackTrace();

        } catch (Exception e) {
            KinsisLogger.logDebug("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : Exception = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    KinsisLogger.logDebug("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : IOException = " + e.getMessage());
                    LogUtils.error(LogUtils.class.getSimpleName() + " : buffer reader close error");
                    e.printStackTrace();
                }
            }
        }


        return jsonArray;
    }

    /**
     * Drops the first sentLineCount lines, keeping records appended since they were read; the file
     * is deleted when nothing is left.
     */
    static boolean removeSentLines(File logFile, int sentLineCount) throws IOException {
        if (!logFile.exists()) {
            return false;
        }
        StringBuilder rest = new StringBuilder();
        BufferedReader reader = new BufferedReader(new FileReader(logFile));
        try {
            String line;
            int index = 0;
            while ((line = reader.readLine()) != null) {
                if (index++ >= sentLineCount) {
                    rest.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        if (rest.length() == 0) {
            // Returns the result of File.delete, so true means the file is gone.
            return logFile.delete();
        }
        // Overwrites the file with the kept lines, each ending in '\n'. The method returns false
        // because the file still exists.
        FileWriter writer = new FileWriter(logFile, false);
        try {
            writer.write(rest.toString());
        } finally {
            writer.close();
        }
        return false;
    }

    @Override
    protected JSONObject buildParams() {
        try {

            JSONObject emitedData = new JSONObject();
            // Joins the device name and the app version with ':' into a single value.
            emitedData.put("bv", Build.DEVICE + ":" + AppUtils.getAppVersion(context));
            emitedData.put("osV", Build.VERSION.RELEASE);
            // Reading the file here is what sets sentLineCount for the later removal.
            emitedData.put("emitData", readEmitDataFromFile());

            return emitedData;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.buildParams();
    }


    @Override
    protected void handleResponse(JSONObject data) {
        try {
            // The removal doesn't look at the response's contents; any call to handleResponse
            // drops the counted lines.
            File logFile = AppUtils.getLogFile();
            // The sent lines are removed before the response is logged. A null response throws only on
            // the log line, so the removal has already happened by then.
            boolean deleted = removeSentLines(logFile, sentLineCount);
            LogUtils.info( logTag + " : file deleted :: " + deleted + " :: " + data.toString());
        }catch (Exception e){
            KinsisLogger.logDebug("SaveClickAnalysisClientEvent :: parseResponse : Exception = " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    protected String getEventName() {
        // Also used as the event name in RestClientRequest's handling.
        return "SaveClickAnalysis";
    }
}
