package com.privalio.dstreader.constants;

/**
 * Menu constants used by menu manager class
 */
public interface IMenuConstants {


    //Menu option id for test menu
    int DB_TEST_ID = 0;

    //menu option id for exit menu
    int EXIT = 1;

    //menu option id for Info menu
    int INFO = 2;

    //menu option id for File Explorer menu
    int FILE_EXPLORER = 3;
}
