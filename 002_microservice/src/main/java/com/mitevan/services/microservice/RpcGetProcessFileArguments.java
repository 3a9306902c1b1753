/*
 * Looks up a custom process class by name and reports its description and argument list.
 * processRequest reads processingClassName from the body and asks
 * BaseCustomProcessFile.getProcessClass for an instance. It then converts each argument entry into
 * an object with arg and description, and returns them with message and status in a 200 response.
 * A lookup that returns null still yields Success with an empty description and no arguments; only
 * a missing body or an exception sets Failed.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.util.BaseCustomProcessFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns the arguments and description of a custom process file class,
 * named by processingClassName in the request body.
 */
public class RpcGetProcessFileArguments extends RpcBase {

    protected RpcGetProcessFileArguments(){
    }

    /**
     * Builds the same response envelope as the download RPC, but without a Headers entry.
     */
    @Override
    public JSONObject processRequest(JSONObject body, String requestUserLogin, long requestUserId, String ewToken){
        String respMessage = "Class details retrieved successfully";
        String respStatus = "Success";
        String processingClassName = null;
        JSONObject response = null;
        JSONObject resp = new JSONObject();

        try {
            // With no body the name stays null, so the lookup block is skipped and only message
            // and status are returned.
            if(body != null) {
                processingClassName = body.getString("processingClassName");
            } else {
                respMessage = "body not defined";
                respStatus = "Failed";
            }

            System.out.println("processingClassName=" + processingClassName);

            BaseCustomProcessFile processFile = null;
            // A blank name is not an error: the status stays Success, and the body has neither
            // description nor args.
            if(processingClassName != null && processingClassName.trim().length() > 0){
                StringBuffer errors = new StringBuffer();
                // errors collects text about the lookup, which is only printed when the result is
                // null.
                processFile = BaseCustomProcessFile.getProcessClass(processingClassName,errors);
                if(processFile == null){
                    System.out.println("RpcGetProcessFileArguments: " + "Failed to get processingClass=" + processingClassName + ": " + errors);
                }

                String description = "";
                ArrayList<ArrayList> argumentList = new ArrayList<>();
                if(processFile != null) {
                    argumentList = processFile.getArguments();
                    description = processFile.getDescription();
                }
                String argsList = new String();

                System.out.println("RpcGetProcessFileArguments: argumentList=" + argumentList + " argsList=" + argsList);
                System.out.println("RpcGetProcessFileArguments: processFile=" + processFile);

                resp.put("description", description);

                // store the arguments in an array
                JSONArray array = new JSONArray();
                // The array is attached before it is filled; the JSONObject keeps the same array
                // object, so entries added in the loop appear in the output.
                resp.put("args", array);
                for(int i=0; i<argumentList.size(); i++){
                    ArrayList<String> arg = argumentList.get(i);
                    // Each entry holds the name at index 0 and the description at index 1. Null
                    // entries and entries shorter than two are skipped, and anything past index 1
                    // is ignored.
                    if(arg != null && arg.size() > 1) {
                        JSONObject jsonArg = new JSONObject();
                        jsonArg.put("arg", arg.get(0));
                        jsonArg.put("description", arg.get(1));
                        array.put(jsonArg);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Unexpected error with getting process file arguments: " + e.getMessage());
            e.printStackTrace();
            respMessage = "Unexpected error with getting process file arguments: " + e.getMessage();
            respStatus = "Failed";
        }

        // Written after the try, so these keys are present in every reply, whether it succeeded or
        // failed.
        resp.put("message", respMessage);
        resp.put("status", respStatus);

        // prepare the json response
        response = new JSONObject ();
        response.put ("StatusCode", 200);    // HTTP Status code
        response.put ("Body", resp.toString ());

        return response;
    }
}
