/*
 * Converts between air quality index values and pollutant concentrations for ozone and fine
 * particulates by piecewise linear interpolation over breakpoint tables. Each public method picks
 * a table and hands it to one of two private routines. Each routine scans the rows in order and
 * interpolates inside the first row whose range holds the input. An input outside every row raises
 * InvalidParameterException.
 */
package com.tridium.weather;

import java.security.InvalidParameterException;

public class AirQualityIndexUtil
{

    public static double aqiToOzoneConcentration(int aqi)
    {
        return aqiToConcentration(O3, aqi);
    }

    public static int ozoneConcentrationToAqi(double obs)
    {
        return concentrationToAqi(O3, obs);
    }

    public static double aqiToParticulateConcentration(int aqi)
    {
        return aqiToConcentration(PM25, aqi);
    }

    public static int particulateConcentrationToAqi(double obs)
    {
        return concentrationToAqi(PM25, obs);
    }


///////////////////////////////////////////////////////////////////////
// Private
///////////////////////////////////////////////////////////////////////

    private static final double aqiToConcentration(double[][] map, int aqi)
    {
        // Worked example for ozone with aqi 75, which lands in row {0.060, 0.075, 51, 100}: 0.060
        // + (75 - 51) * (0.015 / 49) ≈ 0.0673.
        for (int i = 0; i < map.length; i++)
        {
            double aqiLow = map[i][2];
            double aqiHigh = map[i][3];

            if (aqi >= aqiLow && aqi <= aqiHigh)
            {
                double concLow = map[i][0];
                double concHigh = map[i][1];
                return concLow + ((aqi - aqiLow) * ((concHigh - concLow) / (aqiHigh - aqiLow)));
            }
        }

        // Reached for any aqi below 0 or above 500.
        throw new InvalidParameterException("Invalid AQI value: " + aqi);
    }

    private static final int concentrationToAqi(double[][] map, double concentration)
    {
        for (int i = 0; i < map.length; i++)
        {
            double concLow = map[i][0];
            double concHigh = map[i][1];
            // Rows are tried in order, so a value on two rows, such as 40.5 in the particulate
            // table, maps through the earlier row. A value between rows, such as ozone 0.0595,
            // matches none and throws.
            if (concentration >= concLow && concentration <= concHigh)
            {
                double aqiLow = map[i][2];
                double aqiHigh = map[i][3];
                // Math.ceil rounds any fraction up. For example, particulate 30.0 in row {15.5,
                // 40.5, 51, 100} gives 49 * (14.5 / 25) + 51 = 79.42, returned as 80.
                return (int)Math.ceil((aqiHigh - aqiLow) * ((concentration - concLow) / (concHigh - concLow)) + aqiLow);
            }
        }

        throw new InvalidParameterException("Invalid concentration value: " + concentration);
    }


///////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////

    private final static double[][] O3 = new double[][]
        {
            { 0, 0.059, 0, 50 },
            { 0.060, 0.075, 51, 100 },
            { 0.076, 0.095, 101, 150 },
            { 0.096, 0.115, 151, 200 },
            { 0.116, 0.404, 201, 300 },
            { 0.405, 0.504, 301, 400 },
            { 0.505, 0.604, 401, 500 }
        };

    /**
     * Every row in both tables is laid out as {concentration low, concentration high, aqi low, aqi
     * high}, which is the order the private routines index.
     */
    private final static double[][] PM25 = new double[][]
        {
            { 0, 15.4, 0, 50 },
            { 15.5, 40.5, 51, 100 },
            { 40.5, 65.4, 101, 150 },
            { 65.5, 150.4, 151, 200 },
            { 150.5, 250.4, 201, 300 },
            { 250.5, 350.4, 301, 400 },
            { 350.5, 500.4, 401, 500 }
        };

}
