package com.selvilia.da2;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Catches what the engine stand-in prints on System.out during one test. */
public class EngineOutput extends ExternalResource
{
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Override
	protected void before()
	{
		stdout = System.out;
		System.setOut(new PrintStream(printed, true));
	}

	@Override
	protected void after()
	{
		System.setOut(stdout);
	}

	/** What the engine printed, once the main and GL threads have run what was queued. */
	public String calls() throws InterruptedException
	{
		AppTest.settle();
		return printed.toString();
	}

	@Override
	public String toString()
	{
		return printed.toString();
	}
}
