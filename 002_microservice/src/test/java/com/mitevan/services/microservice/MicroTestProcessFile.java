/*
 * Returns a fixed description and a single argument, so that getProcessingArgumentsDescribesClass
 * can read both back through the service.
 */
package com.mitevan.services.microservice;

import com.mitevan.services.util.BaseCustomProcessFile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Custom process file named by RpcServiceTest's getProcessingArguments request.
 */
public class MicroTestProcessFile extends BaseCustomProcessFile {
	@Override
	public String getDescription() {
		return "Copies the input file";
	}

	@Override
	public ArrayList<ArrayList> getArguments() {
		ArrayList<ArrayList> args = new ArrayList<ArrayList>();
		// Each inner list holds the argument name and then its description; the test expects them
		// back as the arg and description fields of args[0].
		args.add(new ArrayList<String>(Arrays.asList("inputFile", "file to copy")));
		return args;
	}
}
