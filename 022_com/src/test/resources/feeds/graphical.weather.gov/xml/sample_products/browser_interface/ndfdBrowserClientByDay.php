<?xml version="1.0"?>
<dwml version="1.0">
  <head><product concise-name="tabular-digital" operational-mode="official"><title>NWS forecast by day</title></product></head>
  <data>
    <location><location-key>point1</location-key></location>
    <parameters applicable-location="point1">
      <temperature type="maximum" units="Fahrenheit" time-layout="k-p24h-n7-1">
        <name>Daily Maximum Temperature</name>
        <value>81</value>
        <value>84</value>
        <value>77</value>
        <value>79</value>
        <value>82</value>
        <value>85</value>
        <value>88</value>
      </temperature>
      <temperature type="minimum" units="Fahrenheit" time-layout="k-p24h-n7-2">
        <name>Daily Minimum Temperature</name>
        <value>62</value>
        <value>65</value>
        <value>60</value>
        <value>58</value>
        <value>61</value>
        <value>66</value>
        <value>70</value>
      </temperature>
      <probability-of-precipitation type="12 hour" units="percent" time-layout="k-p12h-n14-3">
        <name>12 Hourly Probability of Precipitation</name>
        <value>10</value>
        <value>20</value>
        <value>30</value>
        <value>50</value>
        <value>60</value>
        <value>40</value>
        <value>0</value>
        <value>10</value>
        <value>20</value>
        <value>20</value>
        <value>10</value>
        <value>0</value>
        <value>0</value>
        <value>0</value>
      </probability-of-precipitation>
      <weather time-layout="k-p24h-n7-1">
        <name>Weather Type, Coverage, and Intensity</name>
        <weather-conditions weather-summary="Mostly Sunny"/>
        <weather-conditions weather-summary="Chance Thunderstorms"/>
        <weather-conditions weather-summary="Rain Showers"/>
        <weather-conditions weather-summary="Partly Cloudy"/>
        <weather-conditions weather-summary="Sunny"/>
        <weather-conditions weather-summary="Hot"/>
        <weather-conditions weather-summary="Clear"/>
      </weather>
    </parameters>
  </data>
</dwml>
