package fr.drasarix.meteo.widget
