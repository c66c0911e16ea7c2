package com.tridium.eas.cost.ui.linking;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

 /**
  * Key listener for the attach-a-rate application: Insert adds a rate,
  * Ctrl+C copies it.
  */

 class AttachARateApplicationRateKeyListener extends KeyAdapter
 {
   private final AttachARateApplication application;

   AttachARateApplicationRateKeyListener(AttachARateApplication application)
   {
     this.application = application;
   }

   /**
    * Ctrl+C requires the Control modifier, while Insert acts with or without modifiers.
    */
   public void keyPressed(KeyEvent ke)
   {
     // Only these two keys are bound; Delete and Ctrl+V do nothing in this listener.
     if (ke.getKeyCode() == KeyEvent.VK_INSERT)
       application.addRate();
     else if (ke.getKeyCode() == KeyEvent.VK_C && ke.isControlDown())
       application.copyRate();
   }
 }
