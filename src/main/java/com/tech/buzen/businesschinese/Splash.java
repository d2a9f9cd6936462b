/*
 * Shows the splash layout for about one second on a background thread, then opens MainActivity and
 * finishes itself.
 */
package com.tech.buzen.businesschinese;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {

    private Thread splash;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        splash = new Thread(){
          public void run(){
              try {

                  // Ten sleeps of 100 ms take start through 0, 100, … 1000, about one second in
                  // all.
                  int start=0,wait=1000, upto=100;
                  while(start<wait) {
                      sleep(upto);
                      start+=upto;
                  }

                  Intent intent = new Intent(Splash.this,MainActivity.class);
                  startActivity(intent);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
              finally {
                  // Runs on both paths, so the splash closes whether or not MainActivity was
                  // started.
                  finish();
              }
          }
        };

        splash.start();

    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before its wait ends interrupts the thread, so MainActivity stays shut.
        splash.interrupt();
        super.onDestroy();
    }



}
