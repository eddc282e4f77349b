/*
 * Adapts a list of Objet items to an Android list view, one R.layout.objetcell row per item, with
 * each row's child views cached in a ViewHolder kept in the row's tag so that recycled rows skip
 * the lookups. getView fills each row's title, audio and criterion icons, description, rubrique
 * path, thumbnail, linked-event count and "open" banner. The right-hand text is either a formatted
 * distance or, for events without coordinates, a single-day date. The setters for edit mode,
 * geolocation, the "aujourdhui" flag and the Periode filter change what getView and
 * calculPeriodeConcernee produce. They only affect rows drawn after the change.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ObjetListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Fallback thumbnail for objects without an image; it starts as null.
	 */
	private Drawable _defaultImage;
	private List<Objet> _listeObjets;
	/**
	 * When true, each row shows a red delete button tagged with the object's id.
	 */
	private boolean _modif;
	/**
	 * With a period filter set, an event that has no occurrence in the filter is searched again
	 * from today's midnight to the filter's end.
	 */
	private boolean _aujourdhui;
	/**
	 * When true, objects that have coordinates show their distance in the right-hand text.
	 */
	private boolean _isGeolocalised;
	/**
	 * When null, events use their next occurrence after now; otherwise they use their first
	 * occurrence inside this period.
	 */
	private Periode _periodeConcernee;

	public ObjetListAdapter(Context my_context, List<Objet> biblio, boolean modif) {
		super();
		_aujourdhui = false;
		_isGeolocalised = false;
		this.inflater = LayoutInflater.from(my_context);
		setModif(modif);
		// The caller's list is kept by reference, so later changes to it show up on the next
		// refresh.
		setListeObjets(biblio);
		_defaultImage = null;
		// The context supplies resources and the CnCore instance, and acts as the delete buttons'
		// click listener when it implements one.
		this.context = my_context;
	}

	@Override
	public int getCount() {
		return getListeObjets().size();
	}

	@Override
	public Objet getItem(int position) {
		return getListeObjets().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when items before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Objet o = getListeObjets().get(position);
		Rubrique rRac;
		Rubrique rPrinc;

		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent, the layout_* attributes on the row's root are not applied.
			convertView = inflater.inflate(R.layout.objetcell, null);

			holder.txtTitre = (TextView) convertView.findViewById(R.id.titre);
			holder.imgVignette = (ImageView) convertView.findViewById(R.id.img);
			holder.imgAudio = (ImageView) convertView.findViewById(R.id.audio);
			holder.imgCritere = (ImageView) convertView.findViewById(R.id.critere);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.description);
			holder.txtRubrique = (ScrollingTextView) convertView.findViewById(R.id.qualification);
			holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
			holder.layEvenementsLies = (RelativeLayout) convertView.findViewById(R.id.layEvenementsLies);
			holder.txtNombreEvenementsLies = (TextView) convertView.findViewById(R.id.txtNombreEvenementsLies);
			holder.bandeauView = (BandeauView) convertView.findViewById(R.id.bandeau);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (isModif()) {
			RelativeLayout layoutSupprimer = (RelativeLayout) convertView.findViewById(R.id.layoutSupprimer);
			layoutSupprimer.setVisibility(View.VISIBLE);
			Button btnSupprimer = (Button) convertView.findViewById(R.id.btnSupprimer);
			btnSupprimer.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
			// The object's id travels on the button so that a single shared listener can tell
			// which row was tapped.
			btnSupprimer.setTag(o.getId());
			// If the context is not a listener, the button stays visible but gets no click handler
			// from here.
			if (context instanceof View.OnClickListener) {
				btnSupprimer.setOnClickListener((View.OnClickListener) context);
			}
		} else {
			convertView.findViewById(R.id.layoutSupprimer).setVisibility(View.GONE);
		}

		holder.idObjet = o.getId();

		holder.imgAudio.setVisibility(o.existsAudio() ? View.VISIBLE : View.GONE);
		List<Critere> listeCritere = o.getListeCriteres();
		// Only the first criterion's icon is shown, and it is hidden when the list is null or
		// empty or the icon is null.
		if (listeCritere != null) {
			if (listeCritere.size() > 0) {
				holder.imgCritere.setVisibility(View.VISIBLE);
				Drawable d = listeCritere.get(0).getImageDrawable();
				if (d != null) {
					// The drawable's intrinsic width is treated as dp; a width of 24 at density
					// 2.0 becomes a minimum width of 48 px.
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d.getIntrinsicWidth(),
							context.getResources().getDisplayMetrics());
					holder.imgCritere.setMinimumWidth(px);
					holder.imgCritere.setImageDrawable(d);
				} else {
					holder.imgCritere.setVisibility(View.GONE);
				}
			} else {
				holder.imgCritere.setVisibility(View.GONE);
			}
		} else {
			holder.imgCritere.setVisibility(View.GONE);
		}
		holder.txtTitre.setText(o.getLibelle());
		// Right-hand text: an event may get a date here, which the distance step at the end may
		// replace.
		String s = "";
		// on gère l'affichage de la description
		boolean nonLocalized = ((o.getLatitude() == 0.0) && (o.getLongitude() == 0.0));
		if (o.getType() == (Objet.Type.VISITE) && o.getDistance() > 0.0)
			nonLocalized = false;
		if (o.getDescriptionResumee().length() > 0) {
			holder.txtDescription.setText(o.getDescriptionResumee());
			if (o.getType() == (Objet.Type.EVENEMENT) && nonLocalized) {
				Evenement e = (Evenement) o;
				Date dateDebut = null, dateFin = null;

				// Without a filter, the first period after the instant [now, now] is used; if
				// there is none, the first listed period is used even if it is past.
				if (_periodeConcernee == null) {
					Periode p1 = e.firstPeriodeAfterPeriode(new Periode(new Date(), new Date()));
					if (p1 != null) {
						dateDebut = p1.getDateDebut();
						dateFin = p1.getDateFin();
					} else if (e.getPeriodes().size() > 0) {
						Periode p = e.getPeriodes().get(0);
						dateDebut = p.getDateDebut();
						dateFin = p.getDateFin();
					}
				} else {
					Periode p;
					// If the filter runs from 14:00 to 23:59 today and nothing matches, the retry
					// window is 00:00 to 23:59 today.
					if (this.isAujourdhui()) {
						p = e.firstPeriodeInPeriode((getPeriodeConcernee()));
						if (p == null) {
							Calendar zeroCalendar = Calendar.getInstance();
							zeroCalendar.set(Calendar.HOUR_OF_DAY, 0);
							zeroCalendar.set(Calendar.MINUTE, 0);
							zeroCalendar.set(Calendar.SECOND, 0);
							zeroCalendar.set(Calendar.MILLISECOND, 0);
							p = e.firstPeriodeInPeriode(new Periode(zeroCalendar.getTime(), getPeriodeConcernee().getDateFin()));
						}
					} else {
						p = e.firstPeriodeInPeriode(getPeriodeConcernee());
					}
					if (p != null) {
						dateDebut = p.getDateDebut();
						dateFin = p.getDateFin();
					}
				}

				// Date.equals compares milliseconds, so only periods whose start and end are
				// identical get a short date.
				if ((dateDebut != null) && (dateFin != null)) {
					if (dateDebut.equals(dateFin)) {
						Locale l = Locale.getDefault();
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, l);
						s = dateFormat.format(dateDebut);
					}
				}
			}
		} else {
			// With no summary, the description is built from the event dates (for events) and the
			// postal address.
			String descRes;
			if (o.getType() == (Objet.Type.EVENEMENT)) {
				Evenement e = (Evenement) o;
				Date dateDebut = null;
				Date dateFin = null;
				if (_periodeConcernee == null) {
					Periode p = e.firstPeriodeAfterPeriode(new Periode(new Date(), new Date()));
					if (p != null) {
						dateDebut = p.getDateDebut();
						dateFin = p.getDateFin();
					} else if (e.getPeriodes().size() > 0) {
						Periode p1 = e.getPeriodes().get(0);
						dateDebut = p1.getDateDebut();
						dateFin = p1.getDateFin();
					}
				} else {
					Periode p;
					if (this.isAujourdhui()) {
						p = e.firstPeriodeInPeriode((getPeriodeConcernee()));
						if (p == null) {
							Calendar zeroCalendar = Calendar.getInstance();
							zeroCalendar.set(Calendar.HOUR_OF_DAY, 0);
							zeroCalendar.set(Calendar.MINUTE, 0);
							zeroCalendar.set(Calendar.SECOND, 0);
							zeroCalendar.set(Calendar.MILLISECOND, 0);
							p = e.firstPeriodeInPeriode(new Periode(zeroCalendar.getTime(), getPeriodeConcernee().getDateFin()));
						}
					} else {
						p = e.firstPeriodeInPeriode(getPeriodeConcernee());
					}
					if (p != null) {
						dateDebut = p.getDateDebut();
						dateFin = p.getDateFin();
					}
				}
				if ((dateDebut != null) && (dateFin != null)) {

					if (dateDebut.equals(dateFin)) {
						Locale l = Locale.getDefault();
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, l);
						s = dateFormat.format(dateDebut);
					}
					// The localized range goes first, and the address is appended after a line
					// break.
					descRes = DataFormater.getLocalizedStringFromDates(context, dateDebut, dateFin);
				} else {
					descRes = "";
				}
				// A blank or null address gives "\n<CP> <Ville>"; String.format prints a null CP
				// or city as "null".
				descRes = descRes + ((e.getAdresse() != null) && (e.getAdresse().trim().length() > 0) ? String.format("\n%s, %s %s", e.getAdresse(), e.getCP(), e.getVille()) : String
						.format("\n%s %s", e.getCP(), e.getVille()));
			} else {
				descRes = (o.getAdresse() != null) && (o.getAdresse().trim().length() > 0) ? String.format("%s, %s %s", o.getAdresse(), o.getCP(), o.getVille()) : String.format("%s %s",
						o.getCP(), o.getVille());
			}
			holder.txtDescription.setText(descRes);
		}

		Drawable vignette_drawable = o.getImageDrawable();
		if (vignette_drawable != null) {
			holder.imgVignette.setImageDrawable(vignette_drawable);
		}

		// le texte s'affiche en autoscroll
		// /////////////////////////////
		holder.txtRubrique.setText(o.getQualification());
		// Rubriques are looked up by id in CnCore's shared map; a missing id yields null.
		rRac = CnCore.getInstance(context).getListeRubriques().get(o.getIdRubriqueRacine());
		rPrinc = CnCore.getInstance(context).getListeRubriques().get(o.getIdRubriquePrincipale());
		if (rRac != null) {
			holder.txtRubrique.setText(rRac.getLibelle());
		} else {
			holder.txtRubrique.setText("");
		}
		// This block always sets the rubrique text last, so the row shows the principal rubrique's
		// path or an empty string.
		if (rPrinc != null) {
			String rubsString = "";
			// The parent is prefixed only when it is neither the root nor "0"; with root "5", a
			// parent of "12" gives "Parent > Principal", while a parent of "5" gives "Principal".
			if (rPrinc.getIDPere() != null) {
				String s1 = ((rRac != null) ? rRac.getID() : "0");
				if (!rPrinc.getIDPere().equals(s1) && !rPrinc.getIDPere().equals(Integer.toString(0))) {
					// ajouter le Pere
					Rubrique rPere = CnCore.getInstance(context).getListeRubriques().get(Integer.parseInt(rPrinc.getIDPere()));
					if (rPere != null) {
						rubsString += rPere.getLibelle() + " > ";
					}
				}
			}
			rubsString += rPrinc.getLibelle();
			holder.txtRubrique.setText(rubsString);
		} else {
			holder.txtRubrique.setText("");
		}
		// If both the object's image and the default are null, the image is cleared, so a recycled
		// row does not keep an old thumbnail.
		if ((o.getImageDrawable() == null) && (_defaultImage != null)) {
			holder.imgVignette.setImageDrawable(_defaultImage);
		} else {
			holder.imgVignette.setImageDrawable(o.getImageDrawable());
		}

		if (o.getType() == Objet.Type.LIEU) {
			Lieu lieu = (Lieu) o;
			int nombreEvenementsLies = lieu.getNombreEvenementsLies();
			holder.txtNombreEvenementsLies.setText(nombreEvenementsLies + "");
			// The linked-event block appears only for a LIEU with at least one linked event.
			holder.layEvenementsLies.setVisibility(nombreEvenementsLies > 0 ? View.VISIBLE : View.GONE);
		} else {
			holder.layEvenementsLies.setVisibility(View.GONE);
		}

		TextView txtDistance = holder.txtDistance;
		// pour un évènement non géolocalisé, on garde la date calculée plus haut
		if (isGeolocalised() && !nonLocalized) {
			s = DataFormater.distanceFormater(o.getDistance());
		} else if (o.getType() != Objet.Type.EVENEMENT) {
			s = "";
		}
		txtDistance.setText(s);

		// The banner text comes from the "wrd_ouvert" lookup and shows only for an open LIEU.
		if (o.getType() == Objet.Type.LIEU && ((Lieu) o).getOuvert() == Lieu.OUVERTURE_LIEU.OUVERT) {
			holder.bandeauView.setTexte(wrd.get(context, "wrd_ouvert"));
			holder.bandeauView.setVisibility(View.VISIBLE);
		} else {
			holder.bandeauView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Runs the same period search as getView for one object. In aujourdhui mode, the id must match
	 * an Evenement in the list and a filter must be set; otherwise it returns the filter as is,
	 * possibly null.
	 */
	public Periode calculPeriodeConcernee(String idObjet) {
		if (this.isAujourdhui()) {
			Objet o = null;
			for (Objet o2 : getListeObjets()) {
				// This is a linear search, so the first object with a matching id wins when ids
				// repeat.
				if (o2.getId().equals(idObjet)) {
					o = o2;
					break;
				}
			}
			Evenement e = (Evenement) o;
			Periode p = e.firstPeriodeInPeriode((getPeriodeConcernee()));
			if (p == null) {
				Calendar zeroCalendar = Calendar.getInstance();
				zeroCalendar.set(Calendar.HOUR_OF_DAY, 0);
				zeroCalendar.set(Calendar.MINUTE, 0);
				zeroCalendar.set(Calendar.SECOND, 0);
				zeroCalendar.set(Calendar.MILLISECOND, 0);
				p = e.firstPeriodeInPeriode(new Periode(zeroCalendar.getTime(), getPeriodeConcernee().getDateFin()));
			}
			return p;
		} else {
			return getPeriodeConcernee();
		}
	}

	/**
	 * Caches one row's child views; idObjet records which object the row currently shows.
	 */
	public class ViewHolder {
		TextView txtTitre;
		ImageView imgVignette;
		ImageView imgAudio;
		ImageView imgCritere;
		TextView txtDescription;
		ScrollingTextView txtRubrique;
		TextView txtDistance;
		RelativeLayout layEvenementsLies;
		TextView txtNombreEvenementsLies;
		BandeauView bandeauView;
		String idObjet;
	}

	public Periode getPeriodeConcernee() {
		return _periodeConcernee;
	}

	public void setPeriodeConcernee(Periode periodeConcernee) {
		this._periodeConcernee = periodeConcernee;
	}

	public boolean isGeolocalised() {
		return _isGeolocalised;
	}

	public void setGeolocalised(boolean isGeolocalised) {
		this._isGeolocalised = isGeolocalised;
	}

	public boolean isModif() {
		return _modif;
	}

	public void setModif(boolean _modif) {
		this._modif = _modif;
	}

	public boolean isAujourdhui() {
		return _aujourdhui;
	}

	public void setAujourdhui(boolean aujourdhui) {
		this._aujourdhui = aujourdhui;
	}

	public List<Objet> getListeObjets() {
		return _listeObjets;
	}

	public void setListeObjets(List<Objet> _listeObjets) {
		this._listeObjets = _listeObjets;
	}
}
