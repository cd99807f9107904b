/*
 * Combines three OBD readings into fuel-consumption and emission figures. run sends a mass air
 * flow request and then a speed request over the same streams, followed by an engine load request.
 * A failed load request is tolerated by assuming a load of 1, and any IOException is rethrown
 * without its message. performCalculations then derives emission before consumption from the
 * stored readings. The getters return the values stored by the last run.
 */
package com.cyrivo.saec.core.obd.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrivo.saec.core.obd.config.ObdConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pt.lighthouselabs.obd.commands.ObdCommand;
import pt.lighthouselabs.obd.commands.SpeedObdCommand;
import pt.lighthouselabs.obd.commands.engine.EngineLoadObdCommand;
import pt.lighthouselabs.obd.commands.engine.MassAirFlowObdCommand;

public class EcoWidgetObdCommand extends ObdCommand
{

	String TAG = EcoWidgetObdCommand.class.getName();

	private double _ratio = 2.6;
	private double _maf = 0;
	private int _speed = 0;
	private double _load = 0;

	private final double MPG_TO_CONSO = 832;
	private double CONST_MPG = 14.5;
	private double MAF_EMISSION = 0.0805;

	private double _conso = 0;
	private double _emission = 0;


	public EcoWidgetObdCommand(Context ctx)
	{
		super("");
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String const_mpg = preferences.getString("eco_widget_const_mpg",
				String.valueOf(CONST_MPG));
		String maf_emission = preferences.getString("eco_widget_emission",
				String.valueOf(MAF_EMISSION));

		// The stored strings are parsed as float, so a preference that does not hold a number
		// makes the constructor throw NumberFormatException; the defaults are the initial field
		// values turned into strings.
		CONST_MPG = Float.parseFloat(const_mpg);
		MAF_EMISSION = Float.parseFloat(maf_emission);
	}


	@Override
	public void run(InputStream inputStream, OutputStream outputStream) throws IOException,
			InterruptedException
	{
		try
		{
			MassAirFlowObdCommand maf = new MassAirFlowObdCommand();
			maf.run(inputStream, outputStream);
			_maf = maf.getMAF();
			SpeedObdCommand speed = new SpeedObdCommand();
			speed.run(inputStream, outputStream);
			_speed = speed.getMetricSpeed();

			try
			{
				EngineLoadObdCommand load = new EngineLoadObdCommand();
				load.run(inputStream, outputStream);
				_load = load.getPercentage();
			} catch (Exception e)
			{
				Log.d(TAG, e.getMessage());
				_load = 1;
			}

			performCalculations();
		} catch (IOException e)
		{
			throw new IOException();
		}
	}


	public double getEngineLoad()
	{
		return _load;
	}


	public int getSpeed()
	{
		return _speed;
	}


	public double getConso()
	{
		return _conso;
	}


	public double getEmission()
	{
		return _emission;
	}


	@Override
	protected void performCalculations()
	{

		calcEmission();
		calcConso();
	}


	private void calcConso()
	{
		double _lph = 0;

		// At 10 km/h or more, consumption is 832 divided by 45/MAF*speed; for example, MAF 10 and
		// speed 50 give 225, and 832/225 ≈ 3.70. It is 0 when load or MAF is 0.
		if (_speed >= 10)
		{

			_lph = (_load != 0 && _maf != 0) ? 45.0 / _maf * _speed : 0;
			_conso = (_lph != 0) ? MPG_TO_CONSO / _lph : 0;

		}

		// At exactly 10 both branches run and this one wins. Example: MAF 10 with the default
		// CONST_MPG 14.5 gives 10/5/14.5/832*3600 ≈ 0.60.
		if (_speed <= 10)
			_conso = _maf / 5 / CONST_MPG / MPG_TO_CONSO * 3600;


		Log.d(TAG, String
				.format("Engine widget call - MAF : %.2f ; SPEED : %d ; LOAD : .%.2f ; CONSO : %.1f ",
						_maf, _speed, _load, _conso));
	}


	private void calcEmission()
	{
		// Example: MAF 10, speed 50 and a nonzero load give 1.38, then 1.725, then 50/1.725 ≈
		// 28.99, and finally 2.64/28.99*1000 ≈ 91.1. A zero load, speed or MAF, or a speed below
		// 10, yields 0.
		double _gph = this._maf * 0.138;
		double _lph = 0;
		double _lpk = 0;

		if (_load != 0)
			_lph = _gph * 1.25;

		if (_lph != 0)
			_lpk = _speed / _lph;

		this._emission = (_lpk != 0 && _load != 0 && _speed >= 10) ? 2.64 / _lpk
				* 1000 : 0;
	}


	@Override
	public String getFormattedResult()
	{
		return null;
	}


	@Override
	public String getName()
	{
		return ObdConfig.ECO_WIDGET;
	}

}
