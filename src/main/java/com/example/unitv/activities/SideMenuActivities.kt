/*
 * These activities declare no layout or behaviour of their own. Each is a bare AppCompatActivity
 * subclass, so anything they show is set up outside these classes.
 */
package com.example.unitv.activities

import androidx.appcompat.app.AppCompatActivity

// The side menu's sections; each shows its label in the action bar.
class FilmesActivity : AppCompatActivity()
class SeriesActivity : AppCompatActivity()
class CanaisActivity : AppCompatActivity()
class ProgramacaoActivity : AppCompatActivity()
class GridFilmesActivity : AppCompatActivity()
class BuscaAvancadaActivity : AppCompatActivity()
class FavoritosActivity : AppCompatActivity()
class ConfiguracoesActivity : AppCompatActivity()
