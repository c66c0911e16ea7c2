package com.tridium.sys.metrics;

/**
 * IMetricResource marks a component that counts against the
 * capacity limits of the license (for example a schedule).
 * Components without it are not counted.
 */
public interface IMetricResource
{
}
