package BriraVel.mylibrary;

/**
 * Connection monitor that the USB transport and printer create with each connection.
 */
public class ConnMon {
}
