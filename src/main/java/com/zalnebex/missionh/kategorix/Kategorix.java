/*
 * Runs a touch matching game as a Processing sketch: the player picks a job from a column of
 * buttons, dresses the matching silhouette with an outfit and an accessory taken from a tabbed
 * box, then validates. Substrat owns the scene; setup builds it, draw calls its affiche each frame
 * and mouseReleased sends each release through its relache. Picking a job in Commandes pushes the
 * type to the label, the silhouette box and the object box through the Observateur list, and into
 * Substrat's current type, which later routes completion back to that job's button. Validation
 * marks each button OK or ERREUR and returns wrongly placed objects to the box. It then either
 * shows the success screen or shows an error for three seconds through the Timer before reopening
 * the failed jobs.
 */
package com.zalnebex.missionh.kategorix;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.data.IntList;

/**
 * Processing calls setup once, draw every frame and mouseReleased on each release; every other
 * class is an inner class that draws and reads the pointer through this applet.
 */
public class Kategorix extends PApplet {
	
	/**
	 * Assigned in setup only after the Substrat constructor returns, so no constructor may reach
	 * it; inner classes call back into the scene through it.
	 */
	Substrat substrat;
	
	/**
	 * Receives the job type chosen in Commandes; Commandes.update calls update on each registered
	 * instance, then on Substrat.
	 */
	interface Observateur {
		public void update(int modele);
	}
	
	/**
	 * Called each frame by Timer with the millis() value at which the timer was started.
	 */
	interface Timable {
		public void actualise(int duree);
	}
	
	/**
	 * Holds one Timable and a start time; Substrat calls actualise every frame, so initialise must
	 * follow enregistre for elapsed time to count from the right moment.
	 */
	class Timer {
		
		private Timable __element;
		private int __time;
		
		public Timer() {
			
		}
		
		public void actualise() {
			if (__element != null) {
				__element.actualise(__time);
			}
		}
		
		public void enregistre(Timable element) {
			__element = element;
		}
		
		public void annule() {
			__element = null;
		}
		
		public void initialise() {
			__time = millis();
		}
	}
	
	
	class Zone {
		
		protected int _id;
		protected int _posX;
		protected int _posY;
		protected int _height;
		protected int _width;
		protected PImage _background;
		protected float _coeff;
		
		/**
		 * Positions are scaled by coeff here, but width and height stay as given until
		 * setBackground recomputes them from the image, so subclasses pass 0 and then set a
		 * background.
		 */
		Zone(int id, int posX, int posY, int zWidth, int zHeight, float coeff) {
			_id = id;
			_posX = (int) (posX * coeff);
			_posY = (int) (posY * coeff);
			_height = zHeight;
			_width = zWidth;
			_coeff = coeff;
		}
		
		/**
		 * With the item's position as its top-left corner, each pair of conditions holds exactly
		 * when the item's center lies inside the zone: for a zone at x 100, 200 wide, and an item
		 * 40 wide, x from 80 to 280 passes, i.e. centers 100 to 300.
		 */
		public Boolean intersect(ZoneMovable item) {
			Boolean conditionHorizontale, conditionVerticale;
			
			conditionHorizontale = (item.getPosX() >= _posX - (item.getWidth()/2) && item.getPosX() + (item.getWidth()/2) <= _posX + _width);
			conditionVerticale = (item.getPosY() >= _posY - (item.getHeight()/2) && item.getPosY() + (item.getHeight()/2) <= _posY + _height);
			
			return (conditionVerticale && conditionHorizontale) ? true : false;
		}
		
		public boolean estDessous(int posX, int posY) {
			return (posX >= _posX && posX <= _posX + _width && posY >= _posY && posY <= _posY + _height);
		}
		
		public boolean sousLeDoigt() {
			return estDessous(mouseX, mouseY);
		}
		
		public void affiche() {
			image(_background, _posX, _posY, _width, _height);
		}
		
		public void setBackground(PImage newImage) {
			_background = newImage;
			
			// Example: coefficient 0.5 and a 300 by 200 image give a 150 by 100 zone.
			_width = (int) (_background.width * _coeff);
			_height = (int) (_background.height * _coeff);
		}
		
		public void setPosX(int newPosX) {
			_posX = newPosX;
		}
		
		public int getPosX() {
			return _posX;
		}
		
		public void setPosY(int newPosY) {
			_posY = newPosY;
		}
		
		public int getPosY() {
			return _posY;
		}
		
		public int getHeight() {
			return _height;
		}
		
		public void setHeight(int newHeight) {
			_height = newHeight;
		}
		
		public int getWidth() {
			return _width;
		}
		
		public void setWidth(int newWidth) {
			_width = newWidth;
		}
		
		public int getId() {
			return _id;
		}	
	}
	
	/**
	 * 
	 * Zone mobile
	 *
	 */
	class ZoneMovable extends Zone {
		
		/**
		 * Start position, taken after scaling, that replace returns to.
		 */
		protected int _posInitX;
		protected int _posInitY;
		protected boolean _locked;
		protected int _status;
		protected float _coeff;
		protected PImage _backgroundAlt;

		static final int STATUS_NEUTRAL = 1;
		static final int STATUS_ALT = 2;
		
		ZoneMovable(int id, int posX, int posY, float coeff) {
			super(id, posX, posY, 0, 0, coeff);
			_posInitX = _posX;
			_posInitY = _posY;
			_locked = false;
			_status = STATUS_NEUTRAL;
		}
		
		public void affiche() {
			if (_status == STATUS_ALT) {
				image(_backgroundAlt, _posX, _posY, _width, _height);
			} else {
				super.affiche();
			}
		}
		
		public void lock(boolean locked) {
			_locked = locked;
		}
		
		public boolean isLocked() {
			return _locked;
		}
		
		/**
		 * Meant to run each frame; drags only while the pointer is pressed over the zone and the
		 * zone is unlocked.
		 */
		public void dynamise() {
			if (mousePressed && sousLeDoigt() && isLocked() == false) {
				_suivreDoigt();
			}
		}
		
		protected void _suivreDoigt() {
			// Moves by the pointer's shift since the previous frame: from 115 to 120 gives dx 5.
			int dx = mouseX - pmouseX;
			int dy = mouseY - pmouseY;

			move(_posX + dx, _posY + dy);
		}
		
		public void move(int posX, int posY) {
			_posX = posX;
			_posY = posY;
		}
		
		public void replace() {
			move(_posInitX, _posInitY);
		}
		
		public void setStatus(int newStatus) {
			_status = newStatus;
		}
		
		public int getStatus() {
			return _status;
		}
		
		public void setBackgroundAlt(PImage newImage) {
			_backgroundAlt = newImage;
		}
		
		public void setPosInitX(int newPosX) {
			_posInitX = newPosX;
		}
		
		public void setPosInitY(int newPosY) {
			_posInitY = newPosY;
		}
		
		/**
		 * Sets both current and return positions, so a later replace comes back here.
		 */
		public void initPosition(int newPosX, int newPosY) {
			setPosX(newPosX);
			setPosInitX(newPosX);
			setPosY(newPosY);
			setPosInitY(newPosY);
		}
	}
	
	/**
	 * 
	 * Boutons
	 *
	 */
	class Bouton extends ZoneMovable {
		
		private String __message;
		public boolean isSoluce;
		
		Bouton(int id, int posX, int posY, float coeff) {
			super(id, posX, posY, coeff);
		}
		
		public void setMessage(String newMessage) {
			__message = newMessage;
		}
		
		public String getMessage() {
			return __message;
		}
		
	}
	
	class Commandes {
		
		private Metier[] __boutons;
		private int __type;
		private Bouton __valider;
		private Bouton __consigne;
		private ArrayList<Observateur> __observateurs;
		
		/**
		 * Buttons are stored by type, so __boutons[t] is always job t's button, while the shuffled
		 * iteration order decides which row each takes.
		 */
		Commandes(int posX, int posY, float coeff, int decallage, IntList types) {
			__boutons = new Metier[types.size()];
			
			types.shuffle();
			
			for(Integer i: types) {
				// Each row steps down before placing: with posY 60 and decallage 180 the five rows
				// sit at 240, 420, 600, 780 and 960 in background pixels, and the validate button
				// at 1140.
				posY += decallage;
				__boutons[i] = new Metier(i, posX, posY, coeff);
			}
			
			__type = Substrat.NONE;
			__observateurs = new ArrayList<Observateur>();
			
			__valider = new Bouton(-1, posX - 40, posY + decallage, coeff);
			__valider.setBackground(loadImage("bouton_valider.png"));
			
			__consigne = new Bouton(-1, posX - 80, posY + decallage - 10, coeff);
			__consigne.setBackground(loadImage("consigne.png"));
		}
		
		public void affiche() {
			for(Metier prof: __boutons) {
				prof.affiche();
			}
			
			// The validate button shows only when each button is at status 0 or OK and at least
			// one is not OK yet; otherwise the instruction image takes its place.
			if (check(false) == true && check(true) == false) {
				__valider.affiche();
			} else {
				__consigne.affiche();
			}
		}
		
		/**
		 * Buttons whose type is in erreurs get the error status; all others become OK and are
		 * locked so relache can no longer select them.
		 */
		public void valideBoutons(IntList erreurs) {
			for(Metier prof: __boutons) {
				if (erreurs.hasValue(prof.getType())) {
					prof.setEtat(Metier.STATUS_ERREUR);
				} else {
					prof.setEtat(Metier.STATUS_OK);
					prof.lock(true);
				}
			}
		}
		
		/**
		 * strict requires every button OK; non-strict also accepts status 0, which is both ACTIF
		 * and COMPLET.
		 */
		public boolean check(boolean strict) {
			
			if (strict == true) {
				for(Metier bout: __boutons) {
					if (bout.getEtat() != Metier.STATUS_OK) { return false; }
				}
			} else {
				for(Metier bout: __boutons) {
					if (bout.getEtat() != Metier.STATUS_ACTIF && bout.getEtat() != Metier.STATUS_OK) { return false; }
				}
			}
			
			return true;
		}
		
		public void enregistre(Observateur obs) {
			__observateurs.add(obs);
		}
		
		public void relache() {
			
			// Validation is handled before the job search, and only when the non-strict check
			// passes.
			if (__valider.sousLeDoigt() && check(false)) {
				substrat.checkSolution();
			}
			
			int index = -1;
			
			// Only the first unlocked button under the pointer is taken.
			for (int i=0; i<__boutons.length; i++) {
				if (__boutons[i].sousLeDoigt() && __boutons[i].isLocked() == false) {
					index = i;
					break;
				}
			}
			
			if (index > -1) {
				select(index);
			}
		}
		
		public void select(int index) {
			// Clears every selected label so only one job shows as selected.
			for (Metier bouton: __boutons) {
				bouton.unselect();
			}
			
			__type = __boutons[index].getType();
			
			// Metier.select ignores this once the button is COMPLET (0).
			__boutons[index].select(Metier.STATUS_INACTIF);
			
			// Broadcasts the new type, after which object placement and completion go to this job.
			update();
		}
		
		public void updateBouton(int type, int etat) {
			__boutons[type].setEtat(etat);
		}
		
		/**
		 * Every ERREUR button is reset to INACTIF and the last one found is selected, so the
		 * selection moves to the highest-index failed button.
		 */
		public void updateMenu() {
			int index = -1;
			
			for (int i=0; i<__boutons.length; i++) {
				if (__boutons[i].getEtat() == Metier.STATUS_ERREUR) {
					index = i;
					__boutons[i].setEtat(Metier.STATUS_INACTIF);
				}
			}
			
			if (index > -1) { select(index); }
		}
		
		/**
		 * Null observers are skipped; Substrat is told last.
		 */
		public void update() {
			for (Observateur obs : __observateurs) {
				if (obs != null) { obs.update(__type); }
			}
			
			substrat.update(__type);
		}
		
	}
	
	/**
	 * 
	 * Etiquette
	 *
	 */
	class Etiquette extends Zone implements Observateur {

		private int __type;
		static final float EXPAND = 1.2f;
		private PImage[] __backgrounds;
		
		Etiquette(int id, int posX, int posY, float coeff, int[] types) {
			// The position is scaled like the other zones, then the coefficient by EXPAND, so labels
			// draw larger than the other zones.
			super(id, posX, posY, 0, 0, coeff);
			_coeff = coeff * EXPAND;
			// Five slots indexed by job type 0 to 4; NONE (5) has no image, and affiche checks for
			// it before indexing.
			__backgrounds = new PImage[5];
			__type = Substrat.NONE;
			for(int label: types) {
				__backgrounds[label] = loadImage("label_" + label + "_0.png");
			}
		}
		
		/**
		 * Re-applies the background each frame, which recomputes the size with the enlarged
		 * coefficient: a 400 px wide image at coefficient 0.5 draws 240 px wide.
		 */
		public void affiche() {
			if (__type != Substrat.NONE) {
				setBackground(__backgrounds[__type]);
				super.affiche();
			}
		}
		
		public void reset() {
			__type = Substrat.NONE;
		}
		
		public void update(int type) {
			__type = type;
		}
		
	}
	
	/**
	 * 
	 * Objet
	 *
	 */
	class Objet extends ZoneMovable {
		
		private int __nature;
		static final int TENUE = 0;
		static final int ACCESSOIRE = 1;
		
		private float __redux;
		private int __metier;
		
		/**
		 * The job number serves as id and type, picking the image name and the array slot; nature
		 * picks outfit or accessory and the reduction used in the box.
		 */
		Objet(int metier, int posX, int posY, int nature, float coeff) {
			super(metier, posX, posY, coeff);
			__nature = nature;
			__redux = 1.0f;
			
			switch (nature) {
				case TENUE:
					setBackground(loadImage("tenue_" + metier + ".png"));
					__redux = ObjetsBox.REDUX_TENUE;
					break;
				case ACCESSOIRE:
					setBackground(loadImage("objet_" + metier + ".png"));
					__redux = ObjetsBox.REDUX_ACC;
					break;
			}
			__metier = metier;
		}
		
		/**
		 * The hit area shrinks by the same factor the box draws with: a 200 px outfit at 0.5
		 * answers only over its first 100 px.
		 */
		public boolean estDessous(int posX, int posY) {
			return (posX >= _posX && posX <= _posX + (_width * __redux) && posY >= _posY && posY <= _posY + (_height * __redux));
		}
		
		/**
		 * Draws at the stored size times redux without changing the stored size.
		 */
		public void affiche(float redux) {
			image(_background, _posX, _posY, _width * redux, _height * redux);
		}
		
		public int getNature() {
			return __nature;
		}
		
		public int getType() {
			return __metier;
		}
	}
	

	class ObjetsBox extends Zone implements Observateur {
		
		/**
		 * Indexed as [nature][job type]; a slot becomes null once its object is placed on a
		 * silhouette.
		 */
		private Objet[][] __objets;
		private int __flag;
		private Bouton __btnAccessoires;
		private Bouton __btnTenues;
		
		static final float REDUX_TENUE = 0.5f;
		static final float REDUX_ACC = 0.7f;
		
		public ObjetsBox(int posX, int posY, float coeff, IntList types) {
			super(-1, posX, posY, 0, 0, coeff);
			setBackground(loadImage("cadre.png"));
			
			__btnAccessoires = new Bouton(-1, posX + 40, posY + 50, coeff);
			__btnAccessoires.setBackground(loadImage("bouton_objets.png"));
			__btnAccessoires.setBackgroundAlt(loadImage("bouton_objets_alt.png"));
			
			__btnTenues = new Bouton(-1, posX + 350, posY + 50, coeff);
			__btnTenues.setBackground(loadImage("bouton_tenues.png"));
			__btnTenues.setBackgroundAlt(loadImage("bouton_tenues_alt.png"));
			
			// The accessories tab is shown first, its button in the alternate image.
			__flag = Objet.ACCESSOIRE;
			__btnAccessoires.setStatus(Bouton.STATUS_ALT);
			__btnTenues.setStatus(Bouton.STATUS_NEUTRAL);
			
			__objets = new Objet[2][types.size()];
			
			int mPosX = posX;
			int mPosY = posY;
			int decallage;
			int k = 0;
			
			types.shuffle();
			
			// Each object takes a row 180 px lower while (k*350)%700 alternates 0, 350, 0, 350, 0,
			// giving two staggered columns.
			for(Integer i: types) {
				mPosY += 180;
				decallage = (k * 350)%700;
				__objets[Objet.ACCESSOIRE][i] = new Objet(i, mPosX + decallage, mPosY, Objet.ACCESSOIRE, coeff);
				__objets[Objet.ACCESSOIRE][i].lock(true);
				k++;
			}
			
			types.shuffle();
			k = 0;
			mPosX = posX + 60;
			mPosY = posY - 50;
			
			// Outfits use their own shuffle and the same layout moved 60 right and 50 up, with a
			// 370 px column gap.
			for(Integer i: types) {
				mPosY += 180;
				decallage = (k * 370)%740;
				__objets[Objet.TENUE][i] = new Objet(i, mPosX + decallage, mPosY, Objet.TENUE, coeff);
				__objets[Objet.TENUE][i].lock(true);
				
				k++;
			}
		}
		
		/**
		 * A tab button under the pointer switches category first, so the search below already runs
		 * in the new tab.
		 */
		public void relache(Silhouette sil) {
			
			if (__btnTenues.sousLeDoigt()) {
				switchObjet(Objet.TENUE);
			} else if (__btnAccessoires.sousLeDoigt()) {
				switchObjet(Objet.ACCESSOIRE);
			}
			
			int index = -1;
			
			for (int i=0; i<__objets[__flag].length; i++) {
				if (__objets[__flag][i] != null && __objets[__flag][i].sousLeDoigt()) {
					index = i;
					break;
				}
			}
			
			if (index > -1) {
				Objet tampon = null;
				// On echange l'objet de la silhouette (accessoire ou tenue selon flag) avec celui choisi
				if (__flag == Objet.ACCESSOIRE) {
					tampon = sil.getAccessoire();
					sil.setAccessoire(__objets[__flag][index]);
				} else if (__flag == Objet.TENUE) {
					tampon = sil.getTenue();
					sil.setTenue(__objets[__flag][index]);
				}
				
				// The object the silhouette wore goes back to its start position and to the box
				// slot of its own type.
				if (tampon != null) {
					tampon.replace();
					__objets[__flag][tampon.getType()] = tampon;
				}
				
				// Since slots are indexed by type, this clears the chosen object's slot, as it now
				// belongs to the silhouette.
				__objets[__flag][__objets[__flag][index].getType()] = null;
			}
		}
		
		public void affiche() {
			super.affiche();
			// Reduction matching the tab: 0.5 for outfits, 0.7 for accessories.
			float coeff = (__flag == Objet.TENUE) ? REDUX_TENUE : REDUX_ACC;
			
			for(Objet obj: __objets[__flag]) {
				if (obj != null) {
					// Full size only when the object's reduced right edge lies left of the box's
					// left edge and the box top is above its y times the reduction; otherwise it
					// is drawn reduced, like its hit area.
					float redux = (_posX > obj.getPosX() + (obj.getWidth()* coeff) && _posY < obj.getPosY() * coeff) ? 1 : coeff;
					obj.affiche(redux);
				}
			}
			
			__btnTenues.affiche();
			__btnAccessoires.affiche();
		}
		
		/**
		 * The type is ignored: any job selection unlocks the objects of the tab currently shown,
		 * while the other tab's objects keep their lock.
		 */
		public void update(int type) {
			for (Objet obj: __objets[__flag]) {
				if (obj != null) { obj.lock(false); }
			}
		}
		
		public void switchObjet(int flag) {
			
			__flag = flag;
			
			if (flag == Objet.ACCESSOIRE) {
				__btnAccessoires.setStatus(Bouton.STATUS_ALT);
				__btnTenues.setStatus(Bouton.STATUS_NEUTRAL);
			} else {
				__btnAccessoires.setStatus(Bouton.STATUS_NEUTRAL);
				__btnTenues.setStatus(Bouton.STATUS_ALT);
			}
		}
		
		public void removeObjet(int type) {
			__objets[__flag][type] = null;
		}
		
		/**
		 * Uses the object's own nature, so it returns to its tab whichever tab is shown.
		 */
		public void addObjet(Objet obj) {
			__objets[obj.getNature()][obj.getType()] = obj;
		}
	}
	
	/**
	 * 
	 * Metier
	 *
	 */
	class Metier extends Zone {
		
		private PImage __label;
		private PImage[] __backgrounds;
		private PImage[] __labels;
		private int __type;
		private int __etat;
		private boolean __lock;
		/**
		 * The four statuses whose button images are loaded; ACTIF and COMPLET share 0, so a
		 * completed button shows the ACTIF image.
		 */
		private int[] __status = { STATUS_ACTIF, STATUS_INACTIF, STATUS_OK, STATUS_ERREUR };
		
		// Statuts
		static final int STATUS_ACTIF = 0;
		static final int STATUS_INACTIF = 1;
		static final int STATUS_OK = 2;
		static final int STATUS_ERREUR = 3;
		static final int STATUS_COMPLET = 0;
		
		Metier(int type, int posX, int posY, float coeff) {
			super(type, posX, posY, 0, 0, coeff);
			__backgrounds = new PImage[4];
			__labels = new PImage[2];
			
			__lock = false;
			
			for(int statut: __status) {
				__backgrounds[statut] = loadImage("bouton_" + statut + ".png");
			}
			
			// Index 0 is the selected label, index 1 the idle one shown by default.
			__labels[0] = loadImage("label_" + type + "_0.png");
			__labels[1] = loadImage("label_" + type + "_1.png");
			
			setBackground(__backgrounds[STATUS_INACTIF]);

			__label = __labels[1];
			__type = type;
			__etat = STATUS_INACTIF;
		}
		
		public void affiche() {
			super.affiche();
			image(__label, _posX, _posY, _width, _height);
		}
		
		public void select(int etat) {
			// Only the status changes; the background keeps the previous status image.
			if (__etat != STATUS_COMPLET) { __etat = etat; }			
			__label = __labels[0];
		}
		
		public void unselect() {
			__label = __labels[1];			
		}
		
		public int getType() {
			return __type;
		}
		
		public void setPosX(int posX) {
			_posX = posX;
		}
		
		/**
		 * Swapping the background also recomputes the size from the new image.
		 */
		public void setEtat(int etat) {
			__etat = etat;
			setBackground(__backgrounds[etat]);
		}
		
		public int getEtat() {
			return __etat;
		}
		
		public void reInit() {
			__label = __labels[1];
			__etat = STATUS_INACTIF;
		}
		
		public boolean isLocked() {
			return __lock;
		}
		
		public void lock(boolean etat) {
			__lock = etat;
		}
		
	}

	/**
	 * 
	 * Silhouette
	 *
	 */
	class Silhouette extends Zone {
		
		private int __type;
		private Objet __tenue;
		private Objet __accessoire;
		
		Silhouette(int type, int posX, int posY, float coeff) {
			super(type, posX, posY, 0, 0, coeff);
			setBackground(loadImage("silhouette.png"));
			__type = type;
			__tenue = null;
			__accessoire = null;
		}
		
		public void affiche() {
			super.affiche();
			
			if (__tenue != null) {
				__tenue.affiche();
			}
			
			if (__accessoire != null) {
				__accessoire.affiche();
			}
		}
		
		public int getType() {
			return __type;
		}

		public boolean check() {
			// estComplet runs first so getType is never called on an empty slot; passes only when
			// both objects belong to this silhouette's job.
			return estComplet() && __type == __tenue.getType() && __type == __accessoire.getType(); 
		}
		
		public boolean estComplet() {
			return (__tenue != null && __accessoire != null);
		}
		
		public void setTenue(Objet tenue) {
			__tenue = tenue;
			
			if (tenue != null) {
				__tenue.setPosX(_posX);
				// The outfit is bottom-aligned with a 40 px margin (in background pixels) above the
				// silhouette's lower edge.
				__tenue.setPosY(_posY + (_height - __tenue.getHeight() - (int) (40 * _coeff)));
				// Completion marks the button of Substrat's current type, which is the job whose
				// silhouette is shown.
				if (estComplet() == true) { substrat.updateCommande(Metier.STATUS_COMPLET); }
			}
		}
		
		public Objet getTenue() {
			return __tenue;
		}
		
		public void setAccessoire(Objet accessoire) {
			__accessoire = accessoire;
			
			if (accessoire != null) {
				// The accessory starts a third of the way across and hangs below the lower edge by
				// a third of its height: for a 600 px silhouette and a 90 px accessory it spans
				// 540 to 630 from the silhouette top.
				__accessoire.setPosX(_posX + (_width/3));
				__accessoire.setPosY(_posY + (_height - ((__accessoire.getHeight() * 2) / 3)));
				if (estComplet() == true) { substrat.updateCommande(Metier.STATUS_COMPLET); }				
			}
		}
		
		public Objet getAccessoire() {
			return __accessoire;
		}
		
	}
	
	/**
	 * 
	 * Conteneur de silhouettes
	 *
	 */
	class SilhouettesBox implements Observateur {
		
		/**
		 * Six slots: one per job type 0 to 4, plus slot 5 (NONE) for the blank silhouette shown
		 * before any job is picked.
		 */
		private Silhouette[] __silhouettes;
		private int __type;
		
		public SilhouettesBox(int posX, int posY, float coeff, int nbr, int[] types) {
			__silhouettes = new Silhouette[nbr];
			
			for(int type: types) {
				__silhouettes[type] = new Silhouette(type, posX, posY, coeff);
			}
			
			__silhouettes[Substrat.NONE] = new Silhouette(Substrat.NONE, posX, posY, coeff);
			__type = Substrat.NONE;
		}
		
		public void affiche() {
			__silhouettes[__type].affiche();
		}
		
		public void update(int type) {
			__type = type;
		}
		
		public boolean sousLeDoigt() {
			return __silhouettes[__type].sousLeDoigt(); 
		}

		public Silhouette getSilhouette(int type) {
			return __silhouettes[type];
		}
		
		/**
		 * Lists the types whose silhouette is incomplete or wrongly dressed, skipping empty slots
		 * and NONE; an empty list means everything is correct.
		 */
		public IntList check() {
			IntList erreurs = new IntList();
			for (Silhouette sil: __silhouettes) {
				if (sil != null && sil.getType() != Substrat.NONE) {
					if (sil.check() == false) {
						erreurs.append(sil.getType());
					}
				}
			}
			return erreurs;
		}
	}
	
	class MessageOK {
		
		private PImage __image;
		private int __width;
		private int __height;
		private int __posX;
		private int __posY;

		/**
		 * Size is the image size times the coefficient; position is the top-left corner of the
		 * screen.
		 */
		public MessageOK(float coeff) {
			__image = loadImage("msg_conclusion.png");
			
			__width = (int)(__image.width * coeff);
			__height = (int)(__image.height * coeff);
			
			__posX = 0;
			__posY = 0;
		}
		
		public boolean estDessous() {
			return (mouseX >= __posX && mouseX <= __posX + __width && mouseY >= __posY && mouseY <= __posY + __height);
		}
		
		private void affiche() {
			image(__image, __posX, __posY, __width, __height);
		}
		
	}
	
	class MessageErreur implements Timable {
	
		private PImage __image;
		private int __delay;
		private float __coeff;
		
		public MessageErreur(float coeff) {
			__delay = 3000;
			__image = loadImage("msg_erreur.png");
			__coeff = coeff;
		}
		
		public void actualise(int duree) {
			// duree is the start time from Timer.initialise; once the delay passes the timer is
			// cleared before failed jobs reopen, so the reset runs once.
			if (millis() - duree < __delay) {
				affiche();
			} else {
				substrat.annuleTimer();
				substrat.reInit();
			}
		}
		
		private void affiche() {
			// Centers the scaled image: a 1280 px display, coefficient 0.5 and an 800 px image
			// give (2560 - 800) / 2 * 0.5 = 440, leaving 440 px on each side of the 400 px image.
			int posX = (int) ((((displayWidth/__coeff) - __image.width) / 2) * __coeff);
			int posY = (int) ((((displayHeight/__coeff) - __image.height) / 2) * __coeff);
			image(__image, posX, posY, (__image.width * __coeff), (__image.height * __coeff));
		}
	}
	
	/**
	 * 
	 * Substrat
	 *
	 */
	class Substrat {
		
		private PImage __background;
		private Etiquette __etiquette;
		private SilhouettesBox __silhouettes;
		private Commandes __commandes;
		private ObjetsBox __objets;
		private int __height;
		private int __width;
		private float __coeff;
		private Timer __timer;
		private int __type;
		private Bouton __bouton_retour;
		private Bouton __bouton_menu;
		private MessageErreur __erreur;
		private MessageOK __messageOK;
		
		private boolean __flagMsgOK;
		
		private int[] __types;
		
		/**
		 * NONE (5) is one past the last job index, so six-slot arrays can hold it while five-slot
		 * arrays cannot.
		 */
		static final int NONE = 5;
		static final int FOOTBALLEUR = 0;
		static final int BANQUIER = 1;
		static final int PLOMBIER = 2;
		static final int CUISINIER = 3;
		static final int MENAGE = 4;
		
		public Substrat() {
			
			__types = new int[]{ FOOTBALLEUR, BANQUIER, PLOMBIER, CUISINIER, MENAGE };
			orientation(LANDSCAPE);
			
			__height = displayHeight;
			__width = displayWidth;
			__timer = new Timer();
			__type = NONE;
			
			__background = loadImage("background.png");
			// Layout numbers below are in background-image pixels: a 2560 px background on a 1280
			// px display gives 0.5, placing the label at (350, 50).
			__coeff = (float) displayWidth / __background.width;
			
			__etiquette = new Etiquette(-1, 700, 100, __coeff, __types);
			__silhouettes = new SilhouettesBox(740, 200, __coeff, 6, __types);
			__objets = new ObjetsBox(1260, 130, __coeff, new IntList(__types));
			__commandes = new Commandes(80, 60, __coeff, 180, new IntList(__types));
			
			// Observers are told in this order (label, silhouettes, objects), each before Substrat
			// itself.
			__commandes.enregistre(__etiquette);
			__commandes.enregistre(__silhouettes);
			__commandes.enregistre(__objets);
			
			__erreur = new MessageErreur(__coeff);
			__messageOK = new MessageOK(__coeff);
			__flagMsgOK = false;
			
			__bouton_retour = new Bouton(-1, 80, 1330, __coeff);
			__bouton_retour.setBackground(loadImage("bouton_retour.png"));
			__bouton_retour.setBackgroundAlt(loadImage("bouton_retour.png"));
			
			__bouton_menu = new Bouton(-1, 1100, 1200, __coeff);
			__bouton_menu.setBackground(loadImage("bouton_menu.png"));
			__bouton_menu.setBackgroundAlt(loadImage("bouton_menu.png"));
		}

		public void update(int type) {
			__type = type;
		}
		
		public void initialiseTimer() {
			__timer.initialise();
		}
		
		public void annuleTimer() {
			__timer.annule();
		}
		
		/**
		 * The current type, set by Commandes.update, is used as the button index.
		 */
		public void updateCommande(int etat) {
			__commandes.updateBouton(__type, etat);
		}
		
		/**
		 * Buttons are marked first, then wrong objects go back to the box, then either success is
		 * flagged or the error timer starts.
		 */
		public void checkSolution() {
			
			IntList erreurs = __silhouettes.check();
			
			__commandes.valideBoutons(erreurs);
			cleanFalse(erreurs);
		
			if (erreurs.size() == 0) {
				__flagMsgOK = true;
			} else {
				// enregistre precedes initialise so the error message counts its three seconds
				// from now.
				__timer.enregistre(__erreur);
				__timer.initialise();
			}
		}
		
		/**
		 * Requires each listed silhouette to hold both objects; each object is stored back in the
		 * box, sent to its start position, then removed from the silhouette.
		 */
		public void cleanFalse(IntList liste) {
			
			for (int index: liste.array()) {
				__objets.addObjet(__silhouettes.getSilhouette(index).getTenue());
				__silhouettes.getSilhouette(index).getTenue().replace();
				__silhouettes.getSilhouette(index).setTenue(null);
				
				__objets.addObjet(__silhouettes.getSilhouette(index).getAccessoire());
				__silhouettes.getSilhouette(index).getAccessoire().replace();
				__silhouettes.getSilhouette(index).setAccessoire(null);
			}
			
		}
		
		/**
		 * Background first and timer last, so the error overlay sits on top; once solved, the
		 * success message and menu button replace the label, silhouette and objects.
		 */
		public void affiche() {
			background(0);
			image(__background, 0, 0, __width, __height);
			
			if (__flagMsgOK == false) {
				__etiquette.affiche();
			}
			
			__commandes.affiche();
			
			if (__flagMsgOK == false) {
				__silhouettes.affiche();
				__objets.affiche();
			} else {
				__messageOK.affiche();
				__bouton_menu.affiche();
			}
			
			__bouton_retour.affiche();
			__timer.actualise();
			
		}
		
		/**
		 * Commandes runs before the object box, so a release that picks a job updates __type
		 * before objects are routed to that job's silhouette.
		 */
		public void relache() {
			
			if (__bouton_retour.sousLeDoigt() == true) {
				exit();
			}
			
			if (__flagMsgOK == true && __bouton_menu.sousLeDoigt() == true) {
				exit();
			}
			
			__commandes.relache();
			
			if (__type != Substrat.NONE) {
				__objets.relache(__silhouettes.getSilhouette(__type));
			}
		}
			
		/**
		 * Called by MessageErreur when its delay ends.
		 */
		public void reInit() {
			__commandes.updateMenu();
		}
	}
	
	public void mouseReleased() {
		substrat.relache();
	}
	
	public void setup() {
		substrat = new Substrat();
	}
	
	public void draw() {
		substrat.affiche();
	}
	
	/**
	 * Builds a fresh scene, dropping all progress.
	 */
	public void reinit() {
		substrat = null;
		substrat = new Substrat();
	}
	
	static public void main(String[] passedArgs) {
		// Sketch name for PApplet.main; any passed arguments are appended after it.
		String[] appletArgs = new String[] { "Kategorix" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
