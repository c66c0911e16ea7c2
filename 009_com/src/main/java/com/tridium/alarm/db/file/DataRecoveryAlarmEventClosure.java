/*
 * Holds a fixed reference to the DataRecoveryAlarmEvent passed at construction.
 */
package com.tridium.alarm.db.file;

final class DataRecoveryAlarmEventClosure
{
  DataRecoveryAlarmEventClosure(DataRecoveryAlarmEvent owner)
  {
    this.owner = owner;
  }

  final DataRecoveryAlarmEvent owner;
}
