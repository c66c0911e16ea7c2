package javax.baja.util;
