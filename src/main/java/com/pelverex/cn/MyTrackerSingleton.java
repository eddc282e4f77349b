package com.pelverex.cn;

	public class MyTrackerSingleton {

		// Constructeur privé
		private MyTrackerSingleton( )
		{ }

		// Instance unique, créée au premier accès
		private static MyTrackerSingleton INSTANCE = null;

		// Point d'accès pour l'instance unique du singleton
		public static final synchronized MyTrackerSingleton getInstance()
		{	
			// synchronized stops concurrent first calls from creating two instances.
			if (INSTANCE == null) { 
				INSTANCE = new MyTrackerSingleton(); 
			}
			return INSTANCE;
		}
	}
