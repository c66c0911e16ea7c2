/*
 * Resolves this driver's localized messages from one lexicon bound to this class. Each uppercase
 * constant is a lexicon key; each lowercase field holds that key's text, looked up once at class
 * load. Messages that must include an exception are built per call instead.
 */
package com.tridium.ddfSerial.comm;

import javax.baja.util.Lexicon;

/**
 * Driver exception lexicon localization support
 */

public class DdfSerialDriverCommLexicon
{
  /**
   * Must stay above the text fields, because static fields initialize in source order and those
   * fields call LEX.getText.
   */
  public final static Lexicon LEX = Lexicon.make(DdfSerialDriverCommLexicon.class);

  public final static String NO_PORT_SELECTED = "NoPortSelected";
  public final static String noPortSelected = LEX.getText(NO_PORT_SELECTED);
  public final static String REOPEN_PORT_EXCEPTION = "ReopenPortException";
  public final static String RESTARTING_SERIAL_COMM = "RestartingSerialComm";
  public final static String restartingSerialComm = LEX.getText(RESTARTING_SERIAL_COMM);
  public final static String ERROR_OPENING_SERIAL_PORT = "ErrorOpeningSerialPort";
  public final static String UNABLE_TO_CLOSE_SERIAL_INPUT_STREAM = "UnableToCloseSerialInputStream";
  public final static String unableToCloseSerialInputStream = LEX.getText(UNABLE_TO_CLOSE_SERIAL_INPUT_STREAM);
  public final static String UNABLE_TO_CLOSE_SERIAL_OUTPUT_STREAM = "UnableToCloseSerialOutputStream";
  public final static String unableToCloseSerialOutputStream = LEX.getText(UNABLE_TO_CLOSE_SERIAL_OUTPUT_STREAM);

  /**
   * Passes the exception as the lexicon pattern's only argument, so the text is formatted fresh
   * for each failure.
   */
  public final static String reopenPortException(Exception e)
  { return LEX.getText(REOPEN_PORT_EXCEPTION, new Object[]{e}); }

  public final static String errorOpeningSerialPort(Exception e)
  { return LEX.getText(ERROR_OPENING_SERIAL_PORT, new Object[]{e}); }

}
