package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * \~English
 * \brief Base class for the geometry element types (e.g., points, lines ...).
 *
 * \~Spanish
 * \brief Clase base para los tipos de elementos geométricos (e.g. puntos, líneas...).
 */
public class Geometry {

    /**
     * \~English
     * \brief Enumeration of the available drawing styles of the geometry's segments.
     *
     * \~Spanish
     * \brief Enumeración de los estilos de dibujado disponibles para los segmentos de una geometría.
     */
    public static enum GeometrySegmentStyle { BEGIN, END, BEGIN_END_ONLY, NONE, ALL, JOINTS_ONLY };

    /**
     * \~English
     * Geometry ID.
     *
     * \~Spanish
     * ID de la geometría.
     */
    protected Integer _id = null;

    /**
     * \~English
     * Collection to which this geometry belongs.
     *
     * \~Spanish
     * Colección a la que pertenece la geometría.
     */
    protected Collection _parent = null;

    /**
     * \~English
     * Current projection used by the geometry.
     *
     * \~Spanish
     * Proyección actualmente utilizada por la geometría.
     */
    protected String _projection = "EPSG:4326";

    /**
     * \~English
     * Geometry's geographical extent.
     *
     * \~Spanish
     * Extensión geográfica de la geometría.
     */
    protected Extent _bounds = null;

    /**
     * \~English
     * Geometry's resizable drawing option.
     *
     * \~Spanish
     * Opción para indicar si la geometría es redimensionable.
     */
    protected boolean resizable = false;

    /**
     * \~English
     * Indicates whether segments must be drawn.
     *
     * \~Spanish
     * Indica si los segmentos deben ser dibujados.
     */
    protected boolean _drawSegments = true;

    /**
     * \~English
     * Drawing routine state.
     *
     * \~Spanish
     * Estado de dibujado.
     */
    protected boolean _computing = false;

    /**
     * \~English
     * Drawing style for the segments.
     *
     * \~Spanish
     * Estilo de dibujado para los segmentos.
     */
    protected GeometrySegmentStyle _drawSegmentStyle = GeometrySegmentStyle.NONE;

    /**
     * \~English
     * Geometry's maximum diagonal.
     *
     * \~Spanish
     * Diagonal máxima de la geometría.
     */
    protected int[] _maxDiagonal = null;

    /**
     * \~English
     * Geometry's minimum diagonal.
     *
     * \~Spanish
     * Diagonal mínima de la geometría.
     */
    protected int[] _minDiagonal = null;

    /**
     * \~English
     * Vector type information. Indicates whether this feature can represent a vector line.
     *
     * \~Spanish
     * Determina el tipo de feature vectorial. Indica si la feature es apta para representar una línea vectorial.
     */
    protected boolean _lineType = false;

    /**
     * \~English
     * \brief Class constructor.
     * <p>
     * </p>
     * \~Spanish
     * \brief Constructor de clase.
     * <p>
     * </p>
     */
    public Geometry() {
        // The id is a pseudo-random int from 0 to 9,999,999. Nothing here checks it against other
        // geometries, so two geometries can share an id. init() is called from the constructor, so
        // an override runs before the subclass's own field initializers and constructor body and
        // must not rely on them.
        _id = (int)(Math.random()*10000000);
        init();
    }

    /**
     * \~English
     * \brief Class constructor, defining a specific projection.
     * <p>
     * </p>
     * \~Spanish
     * \brief Constructor de clase, definiendo una proyección específica.
     * <p>
     * </p>
     */
    public Geometry(String projection) {
        _id = (int)(Math.random()*10000000);

        // The projection is set before init() so that an override sees the requested projection
        // instead of the default EPSG:4326.
        _projection = projection;

        init();
    }

    /**
     * \~English
     * \brief Initializer method.
     * <p>
     * To be overriden (if necessary) in derived classes.
     * </p>
     * \~Spanish
     * \brief Métod inicializador.
     * <p>
     * A ser sobreescrito (si es necesario) en clases derivadas.
     * </p>
     */
    protected void init() {}

    /**
     * \~English
     * \brief Destroyer and cleaner method.
     * <p>
     * Clears bounds and the object.
     * </p>
     * \~Spanish
     * \brief Método destructor y limpiador.
     * <p>
     * Borra los límites y el objeto.
     * </p>
     */
    public void destroy(){
        // After destroy the id is null, so getId() throws NullPointerException when unboxing, and
        // toString() prints "null".
        _id = null;
        _bounds = null;
    }

    /**
     * \~English
     * \brief Duplicates a geometry element.
     * \return Duplicated geometry element.
     *
     * \~Spanish
     * \brief Duplica una geometría.
     * \return Geometría duplicada.
     */
    public Geometry clone() {
        // The copy carries only the projection. It gets a new random id and default values for
        // bounds, parent, flags and styles, so subclasses that hold geometry data need their own
        // clone.
        return new Geometry(new String(_projection));
    }

    /**
     * \~English
     * \brief Returns the geometry's ID.
     * \return Geometry's ID.
     *
     * \~Spanish
     * \brief Devuelve el ID de la geometría.
     * \return ID de la geometría.
     */
    public int getId(){
        return _id;
    }

    /**
     * \~English
     * \brief Sets the geometry's geographical extent (the bounds structure is cloned).
     * \param bounds Geometry's geographical extent.
     *
     * \~Spanish
     * Establece la extensión geográfica de la geometría (se clona el objeto de tipo Extent).
     * \param bounds Extensión geográfica de la geometría.
     */
    public void setBounds(Extent bounds){
        // A null argument is ignored rather than clearing the bounds; clearBounds does that. The
        // stored value is bounds.clone(), not the caller's object.
        if (bounds != null) {
            _bounds = bounds.clone();
        }
    }

    /**
     * \~English
     * \brief Removes the geometry's geographical extent.
     * <p>
     * The geographical extent is set to null.
     * </p>
     *
     * \~Spanish
     * Elimina la extensión geográfica de la geometría.
     * <p>
     * La extensión geográfica pasa a ser nula.
     * </p>
     */
    public void clearBounds(){
        _bounds = null;
    }

    /**
     * \~English
     * \brief Gets the geometry's geographical extent.
     * \return Geometry's geographical extent.
     *
     * \~Spanish
     * \brief Devuelve la extensión geográfica de la geometría.
     * \return Extensión geográfica de la geometría.
     */
    public Extent getBounds() {
        // Bounds are computed lazily on first request. The base calculateBounds does nothing, so
        // here the result stays null until setBounds or _extendBounds has run. Subclasses fill
        // _bounds in calculateBounds.
        if (_bounds == null) {
            calculateBounds();
        }
        return _bounds;
    }

    /**
     * \~English
     * \brief Dummy method. To be overriden in derived classes.
     * <p>
     * Calculates the geometry's bounds.
     * </p>
     *
     * \~Spanish
     * \brief Método dummy. A sobreescribir en las clases derivadas.
     * <p>
     * Calcula los límites geométricos.
     * </p>
     */
    public void calculateBounds(){}

    /**
     * \~English
     * \brief Extends an extent by the provided coordinates.
     * <p>
     * If the current _bounds property is undefined, it will be set to the provided geographical extent.
     * </p>
     *
     * \~Spanish
     * \brief Extiende una extensión geográfica por las coordenadas proporcionadas.
     * <p>
     * If the current _bounds property is undefined, it will be set to the provided geographical extent.
     * </p>
     */
    protected void _extendBounds(Extent newBounds) {
        // Grows the bounds so they also cover newBounds. The first call stores a clone through
        // setBounds, so a null newBounds then leaves the bounds unset. Once bounds exist,
        // newBounds must not be null.
        if (_bounds == null) {
            setBounds(newBounds);
        } else {
            // newBounds itself is reprojected into the current bounds' projection, so this call
            // changes the caller's Extent.
            if (newBounds.getProjection().compareTo(_bounds.getProjection()) != 0) {
                newBounds.changeProjection(_bounds.getProjection());
            }
            // Each side is widened independently. Example: bounds with x 0..10 extended by x -5..4
            // become x -5..10.
            if (newBounds.getMinX() < _bounds.getMinX()) {
                _bounds.setMinX(newBounds.getMinX());
            }
            if (newBounds.getMinY() < _bounds.getMinY()) {
                _bounds.setMinY(newBounds.getMinY());
            }
            if (newBounds.getMaxX() > _bounds.getMaxX()) {
                _bounds.setMaxX(newBounds.getMaxX());
            }
            if (newBounds.getMaxY() > _bounds.getMaxY()) {
                _bounds.setMaxY(newBounds.getMaxY());
            }
        }
    }

    /**
     * \~English
     * \brief Measures the distance to another geometry specified in the input parameters.
     * <p>
     * The geometry intended to measure the distance to must be in the same projection. Otherwise, the method fails. This method is intended to be overriden in inheriting classes.
     * </p>
     * \param geometry Geometry to measure the distance to.
     * \return Distance between both geometries.
     *
     * \~Spanish
     * \brief Mide la distancia entre esta geometría y la proporcionada como entrada.
     * <p>
     * The geometry intended to measure the distance to must be in the same projection. Otherwise, the method fails. This method is intended to be overriden in inheriting classes.
     * </p>
     * \param geometry Geometría de la que se quiere medir la distancia.
     * \return Distancia entre ambas geometrías.
     */
    public Double distanceTo(Geometry geometry) {
        // The base returns null, not 0, so callers must handle null for geometries that do not
        // override it.
        return null;
    }

    /**
     * \~English
     * \brief Measures the distance between the geometry and an input location.
     * <p>
     * Dummy method to be overriden in inheriting classes. It returns null.
     * </p>
     * \param coordX X input coordinate.
     * \param coordY Y input coordinate.
     * \param projection Specified input coordinate projection.
     * \return Distance.
     *
     * \~Spanish
     * \brief Mide la distancia entre la geometría y una localización introducida por parámetros.
     * <p>
     * Método dummy a sobreescribir en clases derivadas. Devuelve nulo.
     * </p>
     * \param coordX Coordenada X de entrada.
     * \param coordY Coordenada Y de entrada.
     * \param projection Proyección especificada para la coordenada de entrada.
     * \return Distancia medida.
     */
    public Double distanceTo(double coordX, double coordY, String projection) {
        return null;
    }

    /**
     * \~English
     * \brief Gets the vertices of the geometry.
     * <p>
     * Basic operation intended to be overriden.
     * </p>
     * \param nodes Parameter not used.
     * \return Empty list.
     *
     * \~Spanish
     * \brief Obtiene los vértices de la geometría.
     * <p>
     * Método básico destinado a ser sobreescrito.
     * </p>
     * \param nodes Parámetro no utilizado.
     * \return Lista vacía.
     */
    public ArrayList<Point> getVertices(Boolean nodes){
        // The base returns a new empty list on every call and never reads nodes.
        return new ArrayList<Point>();
    }

    /**
     * \~English
     * \brief Returns the minimum diagonal of the geometry or null if it has not been calculated yet.
     * \return Minimum diagonal of the geometry or null if it has not been calculated yet.
     *
     * \~Spanish
     * \brief Devuelve la mínima diagonal de la geometría o null si no ha sido calculada aún.
     * \return Mínima diagonal de la geometría o null si no ha sido calculada aún.
     */
    public ArrayList<Point> getMinDiagonal(){
        // Always null in the base, even after calculateMinDiagonal, which does nothing here.
        return null;
    }

    /**
     * \~English
     * \brief Returns the geometry's maximum diagonal or null if it has not been calculated yet.
     * \return Geometry's maximum diagonal or null if it has not been calculated yet.
     *
     * \~Spanish
     * \brief Devuelve la máxima diagonal de la geometría o null si no ha sido calculada aún.
     * \return Máxima diagonal de la geometría o null si no ha sido calculada aún.
     */
    public ArrayList<Point> getMaxDiagonal(){
        // Always null in the base, even after calculateMaxDiagonal, which does nothing here.
        return null;
    }

    /**
     * \~English
     * \brief Calculates the geometry's minimum diagonal (to be overriden in the inheriting classes).
     *
     * \~Spanish
     * \brief Calcula la mínima diagonal de la geometría. A sobreescribir en las clases hijas.
     */
    public void calculateMinDiagonal(){}

    /**
     * \~English
     * \brief Calculates the maximum diagonal of the geometry (to be overriden in the inheriting classes).
     *
     * \~Spanish
     * \brief Calcula la máxima diagonal de la geometría. A sobreescribir en las clases hijas.
     */
    public void calculateMaxDiagonal(){}

    /**
     * \~English
     * \brief Returns the geometry's length (dummy method).
     * <p>
     * If the geometry is a line or a multiline, the length corresponds to the sum of the segments. In the case of reticule, it is considered zero.
     * </p>
     * \return Geometry's length or 0.
     *
     * \~Spanish
     * \brief Devuelve el largo de la geometría (método dummy).
     * <p>
     * Si es una línea o una multilínea, se compone por la suma de sus segmentos. En el caso de retículas, se considera que el largo es cero.
     * </p>
     * \return Largo de la geometría o 0 (método dummy).
     */
    public double getLength(){
        return 0.0;
    }

    /**
     * \~English
     * \brief Returns the geometry's area.
     * <p>
     * This is a dummy method.
     * </p>
     * \return Geometry's area or 0.
     *
     * \~Spanish
     * \brief Devuelve el área de la geometría.
     * <p>
     * This is a dummy method.
     * </p>
     * \return Área de la geometría o 0.
     */
    public double getArea(){
        return 0.0;
    }

    /**
     * \~English
     * \brief Checks whether or not two geometries intersect.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default. The geometries must be in the same projection.
     * </p>
     * \param geometry Geometry that this geometry intersects with.
     * \return True if the geometries intersect and false otherwise.
     *
     * \~Spanish
     * \brief Comprueba si dos geometrías se intersectan.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default. The geometries must be in the same projection.
     * </p>
     * \param geometry Geometría a la vez que se intersecta.
     * \return Verdadero si las geometrías se intersectan y falso en otro caso.
     */
    public boolean intersects(Geometry geometry) {
        // Delegates with tolerance 0, so subclasses only need to override the two-argument form.
        return intersects(geometry, 0.0);
    }

    /**
     * \~English
     * \brief Checks whether or not two geometries intersect.
     * <p>
     * The geometries must be in the same projection.
     * </p>
     * \param geometry Geometry that this geometry intersects with.
     * \param tolerance Tolerance in geographical units to determine if the geometries intersect.
     * \return True if the geometries intersect and false otherwise.
     *
     * \~Spanish
     * \brief Comprueba si dos geometrías se tocan o intersectan.
     * <p>
     * Las geometrías deben estar en la misma proyección.
     * </p>
     * \param geometry Geometría con la que se intersecta.
     * \param tolerance Tolerancia en unidades geográficas para determinar si se intersectan las geometrías.
     * \return Verdadero si las geometrías se intersectan y falso en otro caso.
     */
    public boolean intersects(Geometry geometry, double tolerance) {
        // The base always reports no intersection, so the Extent and tolerance-free overloads also
        // return false for geometries that do not override this.
        boolean intersects = false;
        return intersects;
    }

    /**
     * \~English
     * \brief Comprueba si la geometría intersecta con una coordenada de la proyección especificada.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param coordX Coordenada X de la localización para comprobar la intersección.
     * \param coordY Coordenada Y de la localización para comprobar la intersección.
     * \param projection Proyección especificada para las coordenadas.
     * \return Verdadero si la geometría intersecta con la coordenada origen y falso en otro caso.
     *
     * \~Spanish
     * \brief Comprueba si la geometría intersecta con una coordenada de la proyección especificada.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param coordX Coordenada X de la localización para comprobar la intersección.
     * \param coordY Coordenada Y de la localización para comprobar la intersección.
     * \param projection Proyección especificada para las coordenadas.
     * \return Verdadero si la geometría intersecta con la coordenada origen y falso en otro caso.
     */
    public boolean intersects(double coordX, double coordY, String projection) {
        return intersects(coordX,coordY,projection, 0.0);
    }

    /**
     * \~English
     * \brief Comprueba si la geometría intersecta con una coordenada de la proyección especificada.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param coordX Coordenada X de la localización para comprobar la intersección.
     * \param coordY Coordenada Y de la localización para comprobar la intersección.
     * \param tolerance Tolerancia en unidades geográficas para determinar si las geometrías se intersectan.
     * \param projection Proyección especificada para las coordenadas.
     * \return Verdadero si la geometría intersecta con la coordenada origen y falso en otro caso.
     *
     * \~Spanish
     * \brief Comprueba si la geometría intersecta con una coordenada de la proyección especificada.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param coordX Coordenada X de la localización para comprobar la intersección.
     * \param coordY Coordenada Y de la localización para comprobar la intersección.
     * \param tolerance Tolerancia en unidades geográficas para determinar si las geometrías se intersectan.
     * \param projection Proyección especificada para las coordenadas.
     * \return Verdadero si la geometría intersecta con la coordenada origen y falso en otro caso.
     */
    public boolean intersects(double coordX, double coordY, String projection, double tolerance) {
        boolean intersects = false;
        return intersects;
    }

    /**
     * \~English
     * \brief Checks whether the geometry intersects with a geographical extent.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param extent Geographical extent to check the intersection with.
     * \return True if the geometry intersects with the input geographical extent and false in other case.
     *
     * \~Spanish
     * \brief Checks whether the geometry intersects with a geographical extent.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param extent Geographical extent to check the intersection with.
     * \return True if the geometry intersects with the input geographical extent and false in other case.
     */
    public boolean intersects(Extent extent) {
        return intersects(extent, 0.0);
    }

    /**
     * \~English
     * \brief Checks whether the geometry intersects with a geographical extent.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param extent Geographical extent to check the intersection with.
     * \param tolerance Tolerance in geographical units to determine the intersection.
     * \return True if the geometry intersects with the input geographical extent and false in other case.
     *
     * \~Spanish
     * \brief Checks whether the geometry intersects with a geographical extent.
     * <p>
     * Tolerance to determine the intersection is set to 0 by default.
     * </p>
     * \param extent Extensión geográfica para comprobar la intersección.
     * \param tolerance Tolerancia en unidades geográficas para determinar la intersección con la geometría.
     * \return Verdadero si la geometría intersecta con la extensión de entrada y falso en otro caso.
     */
    public boolean intersects(Extent extent, double tolerance) {
        // The extent becomes a Rectangle built from its minimum corner plus a width and height.
        // Example: x 10..30 and y 5..8 give a width of 20 and a height of 3. The base
        // intersects(Geometry, double) returns false, so the result depends on the subclass
        // override.
        return intersects(
                new Rectangle(
                        extent.getMinX(),
                        extent.getMinY(),
                        extent.getMaxX()-extent.getMinX(),
                        extent.getMaxY()-extent.getMinY(),
                        extent.getProjection()
                ),
                tolerance
        );
    }

    /**
     * \~English
     * \brief Checks whether a location is contained within the geometry.
     * <p>
     * Tolerance to determine if the location is contained in the geometry is set to 0 by default.
     * </p>
     * \param coordX X coordinate of the location to check if it is contained in the geometry.
     * \param coordY Y coordinate of the location to check if it is contained in the geometry.
     * \param projection Specified input coordinates projection.
     * \return True if the location is contained in the geometry and false in other case.
     *
     * \~Spanish
     * \brief Comprueba si la localización está contenida en la geometría.
     * <p>
     * Tolerance to determine if the location is contained in the geometry is set to 0 by default.
     * </p>
     * \param coordX Coordenada X de la localización para comprobar si está contenida en la geometría.
     * \param coordY Coordenada Y de la localización para comprobar si está contenida en la geometría.
     * \param projection Proyección especificada para las coordenadas de entrada.
     * \return Verdadero si la localización está contenida en la geometría y falso en otro caso.
     */
    public boolean contains(double coordX, double coordY, String projection) {
        return contains(coordX, coordY, projection, 0.0);
    }

    /**
     * \~English
     * \brief Checks whether a location is contained within the geometry.
     * <p>
     * Tolerance to determine if the location is contained in the geometry is set to 0 by default.
     * </p>
     * \param coordX X coordinate of the location to check if it is contained in the geometry.
     * \param coordY Y coordinate of the location to check if it is contained in the geometry.
     * \param tolerance Tolerance used.
     * \param projection Specified input coordinates projection.
     * \return True if the location is contained in the geometry and false in other case.
     *
     * \~Spanish
     * \brief Comprueba si la localización está contenida en la geometría.
     * <p>
     * Tolerance to determine if the location is contained in the geometry is set to 0 by default.
     * </p>
     * \param coordX Coordenada X de la localización para comprobar si está contenida en la geometría.
     * \param coordY Coordenada Y de la localización para comprobar si está contenida en la geometría.
     * \param tolerance Tolerancia para el cálculo.
     * \param projection Proyección especificada para las coordenadas de entrada.
     * \return Verdadero si la localización está contenida en la geometría y falso en otro caso.
     */
    public boolean contains(double coordX, double coordY, String projection, double tolerance) {
        // The base always returns false, and the three-argument form delegates here with tolerance
        // 0.
        return false;
    }

    /**
     *
     * \~English
     * \brief Checks whether the geometrie contains another geometry.
     * <p>
     * It is checked from the bounds.
     * </p>
     * \param geometry Geometry to check containment.
     * \return True if the geometrie contains the input geometry and false otherwise.
     *
     * \~Spanish
     * \brief Checks whether the geometrie contains another geometry.
     * <p>
     * It is checked from the bounds.
     * </p>
     * \param geometry Geometry to check containment.
     * \return True if the geometrie contains the input geometry and false otherwise.
     */
    public boolean contains(Geometry geometry) {
        return false;
    }

    /**
     * \~English
     * \brief Checks whether the geometrie contains another geometry.
     * <p>
     * It is checked from the bounds.
     * </p>
     * \param geometry Geometry to check containment.
     * \param tolerance Tolerance in geographical units (percentaje).
     * \return True if the geometrie contains the input geometry and false otherwise.
     *
     * \~Spanish
     * Comprueba si una geometría contiene a otra geometría.
     * <p>
     * Se comprueba a partir de los límites.
     * </p>
     * \param geometry Geometría.
     * \param tolerance Tolerancia en el porcentaje del tamaño de la geometría de entrada.
     * \return Verdadero si la geometría contiene con un margen de tolerancia a la geometría de entrada y falso en otro caso.
     */
    public boolean contains(Geometry geometry, double tolerance) {
        return false;
    }

    /**
     * \~English
     * \brief Gets the projection of the geometry.
     * \return Projection of the geometry.
     *
     * \~Spanish
     * \brief Gets the projection of the geometry.
     * \return Projection of the geometry.
     */
    public String getProjection(){
        return _projection;
    }

    /**
     * \~English
     * \brief Sets the projection of the geometry.
     * <p>
     * Geometry's geographical extent is set to null.
     * </p>
     * \param projection Projection to set.
     *
     * \~Spanish
     * Sets the projection of the geometry.
     * <p>
     * Geometry's geographical extent is set to null.
     * </p>
     * \param projection Projection to set.
     */
    public void changeProjection(String projection){
        // Only the projection name changes here, and no coordinates are converted. The bounds are
        // dropped so that the next getBounds rebuilds them in the new projection.
        _projection = projection;
        if(_bounds != null){
            _bounds = null;
        }
    }

    /**
     * \~English
     * \brief Returns the collection to which the geometry belongs.
     * \return Collection to which the geometry belongs.
     *
     * \~Spanish
     * \brief Returns the collection to which the geometry belongs.
     * \return Collection to which the geometry belongs.
     */
    public Geometry getParent(){
        // _parent is a Collection returned as a Geometry, which compiles only because Collection
        // is a Geometry subtype.
        return _parent;
    }

    /**
     * \~English
     * \brief Returns the centroid of the geometry.
     * \return If it has bounds defined, it returns the centroid point; otherwise, it returns null.
     *
     * \~Spanish
     * \brief Returns the centroid of the geometry.
     * \return If it has bounds defined, it returns the centroid point; otherwise, it returns null.
     */
    public Point getCentroid(){
        Point point;
        // This centroid is the center of the bounding extent, not an area-weighted centroid, so
        // for an L-shaped line it can fall off the geometry. It is null when no bounds can be
        // obtained.
        if(getBounds() != null){
            Coordinates point1 = getBounds().getCenter();
            point = new Point(
                    point1.getX(),
                    point1.getY(),
                    point1.getProjection()
            );
        } else {
            point = null;
        }
        return point;
    }

    /**
     * \~English
     * \brief Returns an array with the coordinates of the centroid of the geometry.
     * \return If it has bounds defined, it returns an array with the centroid coordinates; otherwise, it returns null.
     *
     * \~Spanish
     * \brief Returns an array with the coordinates of the centroid of the geometry.
     * \return If it has bounds defined, it returns an array with the centroid coordinates; otherwise, it returns null.
     */
    public double[] getCentroidArray(){
        if(getBounds() != null){
            return getBounds().getCenterArray();
        } else {
            return null;
        }
    }

    /**
     * \~English
     * \brief Returns the middle point of the geometry. Method to be overriden in the derived classes.
     * \return Middle point of the geometry. Dummy method. It returns null.
     *
     * \~Spanish
     * \brief Returns the middle point of the geometry. Method to be overriden in the derived classes.
     * \return Middle point of the geometry. Dummy method. It returns null.
     */
    public Point getMiddlePoint(){
        return null;
    }

    /**
     * \~English
     * \brief Returns the coordinates of the middle point of the geometry. Method to be overriden in the derived classes.
     * \return Coordinates of the middle point of the geometry. Dummy method. It returns null.
     *
     * \~Spanish
     * \brief Returns the coordinates of the middle point of the geometry. Method to be overriden in the derived classes.
     * \return Coordinates of the middle point of the geometry. Dummy method. It returns null.
     */
    public double[] getMiddlePointArray(){
        return null;
    }

    /**
     * \~English
     * \brief Checks whether two segments intersect.
     * <p>
     * The segments must be in the same projection, and must be composed by two points. If they are composed by more points, only the first and the last will be taken.
     * </p>
     * \param seg1 First segment to check intersection. Composed by two points.
     * \param seg2 Second segment to check intersection. Composed by two points.
     * \param tolerance Tolerance in geographical distance.
     * \return True if the segments intersect and false otherwise.
     *
     * \~Spanish
     * \brief Checks whether two segments intersect.
     * <p>
     * Both segments must be in the same projection and defined by their first and their last point.
     * </p>
     * \param seg1 Primer segmento a probar la intersección. Compuesto por dos puntos geográficos.
     * \param seg2 Segundo segmento a probar la intersección. Compuesto por dos puntos.
     * \param tolerance Tolerancia en distancia geográfica.
     * \return True if the segments intersect and false otherwise.
     */
    public boolean segmentsIntersect(ArrayList<Point> seg1, ArrayList<Point> seg2, double tolerance) {

        // 1st segment coordinates

        boolean intersection = false;

        // Returns true when the two segments cross or touch. Only the points at index 0 and 1 of
        // each list are read, so further points are ignored and a list with fewer than two points
        // throws IndexOutOfBoundsException. Coordinates are compared as given, so both segments
        // must already share a projection. The test solves seg1(0) + along1*(seg1 direction) =
        // seg2(0) + along2*(seg2 direction) by Cramer's rule. Here d is the cross product of the
        // two directions, and n1 and n2 are the numerators for along1 and along2.
        double x11_21  = seg1.get(0).getX() - seg2.get(0).getX();
        double y11_21 = seg1.get(0).getY() - seg2.get(0).getY();
        double x12_11 = seg1.get(1).getX() - seg1.get(0).getX();
        double y12_11 = seg1.get(1).getY() - seg1.get(0).getY();
        double y22_21 = seg2.get(1).getY() - seg2.get(0).getY();
        double x22_21 = seg2.get(1).getX() - seg2.get(0).getX();
        // Worked example: seg1 (0,0)-(2,2) and seg2 (0,2)-(2,0) give d = -2*2 - 2*2 = -8, n1 =
        // 2*(-2) - (-2)*0 = -4 and n2 = 2*(-2) - 2*0 = -4. So along1 = along2 = 0.5, and the
        // segments meet halfway along both.
        double d  = y22_21*x12_11 - x22_21*y12_11;
        double n1 = x22_21*y11_21 - y22_21*x11_21;
        double n2 = x12_11*y11_21 - y12_11*x11_21;

        // The parallel test is exact floating-point equality. Nearly parallel segments take the
        // other branch and are judged by their along values.
        if (d==0){  // parallel
            // Parallel segments count only when both numerators are also zero, which means they
            // lie on the same line.
            if (n1==0 && n2==0){
                intersection = true; // coincident
            }
        } else {  // they are not parallel
            double along1 = n1 / d;
            double along2 = n2 / d;

            // Both parameters must lie in [0,1], bounds included, so the crossing falls within
            // both segments. Touching at an endpoint, with a value of exactly 0 or 1, counts.
            if ((along1>=0) && (along1<=1) && (along2>=0) && (along2<=1)) {
                intersection = true; // intersect once
            }
        }

        // The tolerance pass runs only for a positive tolerance and only when the exact test
        // failed. It measures each of the four endpoints against the other segment with
        // distanceToSegment, which reprojects that segment into the endpoint's projection. It
        // succeeds only when a distance is strictly below the tolerance, so a distance equal to
        // the tolerance does not count.
        if(tolerance > 0 && !intersection){
            ArrayList<ArrayList<Point>> segs = new ArrayList<ArrayList<Point>>();
            segs.add(seg1);
            segs.add(seg2);
            outer:
            for (int i = 0, l = segs.size(); i < l; i++) {
                ArrayList<Point> source = segs.get(i);
                // (i+1)%2 picks the other segment of the pair: seg2 while checking seg1's
                // endpoints, and seg1 while checking seg2's.
                ArrayList<Point> target = segs.get((i+1)%2);
                for (int j = 0; j < 2; j++) {
                    double result = distanceToSegment(source.get(j).getX(), source.get(j).getY(), source.get(j).getProjection(), target);
                    if (result < tolerance) {
                        intersection = true;
                        // Leaves both loops at the first endpoint within tolerance, so the
                        // remaining endpoints are not measured.
                        break outer;
                    }
                }
            }
            segs.clear();
        }

        return intersection;
    }

    /**
     * \~English
     * \brief Gets the intersection between two segments.
     * <p>
     * The segments must be in the same projection, and must be composed by two points. If they are composed by more points, only the first and the last will be taken.
     * </p>
     * \param seg1 First segment to check intersection. Composed by two points.
     * \param seg2 Second segment to check intersection. Composed by two points.
     * \param tolerance Tolerance in geographical distance. if is beyond, the first or last point of segment will be the intersection point
     * \return The coordinates of the intersection in an array with 2 items or null if the geometries do not intersect.
     *
     * \~Spanish
     * \brief Gets the intersection between two segments.
     * <p>
     * Both segments must be in the same projection and defined by their first and their last point.
     * </p>
     * \param seg1 Primer segmento a probar la intersección. Compuesto por dos puntos geográficos.
     * \param seg2 Segundo segmento a probar la intersección. Compuesto por dos puntos.
     * \param tolerance Tolerancia en distancia geográfica. if is beyond, the first or last point of segment will be the intersection point
     * \return The coordinates of the intersection in an array with 2 items or null if the geometries do not intersect.
     */
    public double[] segmentsIntersectPointArray(ArrayList<Point> seg1, ArrayList<Point> seg2, double tolerance) {

        // 1st segment coordinates

        Double intersectionX = null;
        // Uses the same equations as segmentsIntersect, but only a proper crossing yields a point
        // here. Parallel segments, coincident ones included, give null unless the tolerance pass
        // finds an endpoint. The result is {x, y} in seg1's coordinates, and only indices 0 and 1
        // of each list are read.
        Double intersectionY = null;

        double x11_21  = seg1.get(0).getX() - seg2.get(0).getX();
        double y11_21 = seg1.get(0).getY() - seg2.get(0).getY();
        double x12_11 = seg1.get(1).getX() - seg1.get(0).getX();
        double y12_11 = seg1.get(1).getY() - seg1.get(0).getY();
        double y22_21 = seg2.get(1).getY() - seg2.get(0).getY();
        double x22_21 = seg2.get(1).getX() - seg2.get(0).getX();
        double d  = y22_21*x12_11 - x22_21*y12_11;
        double n1 = x22_21*y11_21 - y22_21*x11_21;
        double n2 = x12_11*y11_21 - y12_11*x11_21;

        if (d!=0){  // they are not parallel
            double along1 = n1 / d;
            double along2 = n2 / d;

            if ((along1>=0) && (along1<=1) && (along2>=0) && (along2<=1)) {
                // The crossing is located along seg1. With the example in segmentsIntersect,
                // along1 = 0.5 on (0,0)-(2,2) gives (0 + 0.5*2, 0 + 0.5*2) = (1,1).
                intersectionX = seg1.get(0).getX() + (along1*x12_11);
                intersectionY = seg1.get(0).getY() + (along1*y12_11);
                String projection = seg1.get(0).getProjection();
            }
        }

        // A positive tolerance can replace or supply the point by snapping it to a segment
        // endpoint. With a tolerance of 0 or less, the exact crossing or null is returned.
        if (tolerance > 0.0) { //calculates point of the segment near the intersection

            // A crossing is snapped to the first endpoint that lies closer to it than the
            // tolerance. Endpoints are checked in the order seg1 start, seg1 end, seg2 start, seg2
            // end, using plain Euclidean distance in coordinate units. Example: crossing (1,1),
            // tolerance 0.3, seg1 (0,0)-(2,2) and seg2 (0,2)-(1.2,0.8). The first three endpoints
            // are about 1.41 away and the last is sqrt(0.08) ≈ 0.28 away, so (1.2,0.8) is
            // returned.
            if(intersectionX != null){
                ArrayList<ArrayList<Point>> segs = new ArrayList<ArrayList<Point>>();
                segs.add(seg1);
                segs.add(seg2);
                outer:
                for (int i = 0; i < 2; i++) {
                    ArrayList<Point> seg = segs.get(i);
                    for (int j = 0; j < 2; j++) {
                        double px = seg.get(j).getX();
                        double py = seg.get(j).getY();
                        String proj = seg.get(j).getProjection();
                        double dist = Math.sqrt(Math.pow((px-intersectionX), 2) + Math.pow((py-intersectionY), 2));
                        if (dist < tolerance) {
                            intersectionX = px;
                            intersectionY = py;
                            break outer;
                        }
                    }
                }
                segs.clear();

            } else {
                // With no crossing, the first endpoint lying closer than the tolerance to the
                // other segment becomes the result. Nearly touching segments therefore still
                // report a point, which lies on one of them rather than between them.
                ArrayList<ArrayList<Point>> segs = new ArrayList<ArrayList<Point>>();
                segs.add(seg1);
                segs.add(seg2);
                outer:
                for (int i = 0, l = segs.size(); i < l; i++) {
                    ArrayList<Point> source = segs.get(i);
                    ArrayList<Point> target = segs.get((i+1)%2);
                    for (int j = 0; j < 2; j++) {
                        double result = distanceToSegment(source.get(j).getX(), source.get(j).getY(), source.get(j).getProjection(), target);
                        if (result < tolerance) {
                            intersectionX = source.get(j).getX();
                            intersectionY = source.get(j).getY();
                            break outer;
                        }
                    }
                }
                segs.clear();
            }
        }

        // intersectionY is always set together with intersectionX, so checking X alone is enough
        // before unboxing both.
        return (intersectionX != null) ? new double[] {intersectionX, intersectionY} : null;
    }

    /**
     * \~English
     * \brief Computes the distance from a point to a given segment.
     * <p>
     * Both points must be in the same projection.
     * </p>
     * \param point Point to measure the distance to the segment.
     * \param segment Segment given by its first and its last point.
     * \return Distance from the point to the segment in geographical units.
     *
     * \~Spanish
     * \brief Mide la distancia desde un punto hasta un segmento.
     * <p>
     * Ambos puntos deben estar en la misma proyección.
     * </p>
     * \param point Punto donde se mide la distancia al segmento.
     * \param segment Segmento del que se evalúa la distancia indicado por su primer y último punto.
     * \return Distancia en coordenadas geográficas.
     */
    public double distanceToSegment(Point point, ArrayList<Point> segment){
        // Returns the distance from the point to the nearest point of the segment, in the point's
        // projection. Only indices 0 and 1 of segment are used. A vertex in another projection is
        // converted on a clone, not on the vertex itself. Projections are compared with compareTo,
        // so the point's projection must not be null.
        double x0 = point.getX();
        double y0 = point.getY();
        String projection0 = point.getProjection();

        /*
         0 = point
         1 = initial vertex
         2 = end vertex
         */

        double x1;
        double y1;
        double x2;
        double y2;
        String projection1 = segment.get(0).getProjection();
        String projection2 = segment.get(1).getProjection();

        if(projection0.compareTo(projection1) == 0){
            x1 = segment.get(0).getX();
            y1 = segment.get(0).getY();
        } else {
            Point cloned = segment.get(0).clone();
            cloned.changeProjection(projection0);

            x1 = cloned.getX();
            y1 = cloned.getY();
        }

        if(projection0.compareTo(projection2) == 0){
            x2 = segment.get(1).getX();
            y2 = segment.get(1).getY();
        } else {
            Point cloned = segment.get(1).clone();
            cloned.changeProjection(projection0);

            x2 = cloned.getX();
            y2 = cloned.getY();
        }

        double dx = x2 - x1;
        double dy = y2 - y1;

        /*
            if difference between x's and difference between y's are 0 then the segment is a point
        */
        double t;
        // A zero-length segment would make the denominator below zero. Setting t = 0 makes the
        // result the distance to that single vertex.
        if(dx == 0 && dy == 0){
            t = 0;
        } else {
            // t is the position of the perpendicular foot along the segment: 0 at the first vertex
            // and 1 at the second. Example: point (1,1) and segment (0,0)-(2,0) give t = (1*2 +
            // 1*0) / 4 = 0.5, a foot at (1,0) and a distance of 1.
            t = ((x0 - x1) * dx + (y0 - y1) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
        }

        double x;
        double y;
        // Clamping t to [0,1] keeps the nearest point on the segment rather than on its extended
        // line. Example: point (3,1) and segment (0,0)-(2,0) give t = 1.5, which is clamped to the
        // end (2,0), for a distance of sqrt(2) ≈ 1.414.
        if (t <= 0) {
            x = x1;
            y = y1;
        } else {
            if (t >= 1) {
                x = x2;
                y = y2;
            } else {
                x = x1 + t * dx;
                y = y1 + t * dy;
            }
        }

        return Math.sqrt(Math.pow((x - x0), 2) + Math.pow((y - y0), 2));
    }

    /**
     * \~English
     * \brief Computes the distance from a point to a given segment.
     * <p>
     * \param coordX X coordinate of the point to measure the distance to the segment.
     * \param coordY Y coordinate of the point to measure the distance to the segment.
     * \param projection Projection of the point.
     * \param segment Segment given by its first and its last point.
     * \return Distance from the point to the segment in geographical units.
     *
     * \~Spanish
     * \brief Computes the distance from a point to a given segment.
     * <p>
     * \param coordX X coordinate of the point to measure the distance to the segment.
     * \param coordY Y coordinate of the point to measure the distance to the segment.
     * \param projection Projection of the point.
     * \param segment Segment given by its first and its last point.
     * \return Distance from the point to the segment in geographical units.
     */
    public double distanceToSegment(double coordX, double coordY, String projection, ArrayList<Point> segment){
        // Reads the first two points of the list, not the last one, and hands them to the
        // coordinate overload, which does any reprojection.
        Point point1 = segment.get(0);
        Point point2 = segment.get(1);
        return distanceToSegment(coordX, coordY, projection, point1.getX(), point1.getY(), point1.getProjection(), point2.getX(), point2.getY(), point2.getProjection());
    }

    /**
     * \~English
     * \brief Computes the distance from a point to a given segment.
     * <p>
     * All points (the point from were the distance is measured and the vertices of the segment) must be in the same projection. Method to be overriden in derived classes if necessary.
     * </p>
     * \param coordX X coordinate of the point to measure the distance to the segment.
     * \param coordY Y coordinate of the point to measure the distance to the segment.
     * \param projectionA Projection of the point.
     * \param coordX1 X coordinate of the first point of the segment.
     * \param coordY1 Y coordinate of the first point of the segment.
     * \param projection1 Projection of the first point of the segment.
     * \param coordX2 X coordinate of the second point of the segment.
     * \param coordY2 Y coordinate of the second point of the segment.
     * \param projection2 Projection of the second point of the segment.
     * \return Distance in geographical units.
     *
     * \~Spanish
     * \brief Computes the distance from a point to a given segment.
     * <p>
     * All points (the point from were the distance is measured and the vertices of the segment) must be in the same projection. Method to be overriden in derived classes if necessary.
     * </p>
     * \param coordX X coordinate of the point to measure the distance to the segment.
     * \param coordY Y coordinate of the point to measure the distance to the segment.
     * \param projectionA Projection of the point.
     * \param coordX1 X coordinate of the first point of the segment.
     * \param coordY1 Y coordinate of the first point of the segment.
     * \param projection1 Projection of the first point of the segment.
     * \param coordX2 X coordinate of the second point of the segment.
     * \param coordY2 Y coordinate of the second point of the segment.
     * \param projection2 Projection of the second point of the segment.
     * \return Distance in geographical units.
     */
    public double distanceToSegment(double coordX, double coordY, String projectionA, double coordX1, double coordY1, String projection1, double coordX2, double coordY2, String projection2){

        /*
         A = point
         1 = initial vertex
         2 = end vertex
         */

        double x1;
        // Performs the same computation as the Point overload. Vertices are converted by
        // Coordinates.changeProjection into projectionA whenever their projection string differs.
        // Projection strings are compared with compareTo, so projectionA must not be null.
        // segmentsIntersect and segmentsIntersectPointArray reach this form through the list
        // overload, so an override here changes their tolerance results too.
        double y1;
        double x2;
        double y2;

        if(projectionA.compareTo(projection1) == 0){
            x1 = coordX1;
            y1 = coordY1;
        } else {
            double[] segmentCoord = Coordinates.changeProjection(coordX1, coordY1, projection1, projectionA);

            x1 = segmentCoord[0];
            y1 = segmentCoord[1];
        }

        if(projectionA.compareTo(projection2) == 0){
            x2 = coordX2;
            y2 = coordY2;
        } else {
            double[] segmentCoord = Coordinates.changeProjection(coordX2, coordY2, projection2, projectionA);

            x2 = segmentCoord[0];
            y2 = segmentCoord[1];
        }

        double dx = x2 - x1;
        double dy = y2 - y1;

        /*
            if difference between x's and difference between y's are 0 then the segment is a point
        */
        double t;
        if(dx == 0 && dy == 0){
            t = 0;
        } else {
            t = ((coordX - x1) * dx + (coordY - y1) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
        }

        double x;
        double y;
        if (t <= 0) {
            x = x1;
            y = y1;
        } else {
            if (t >= 1) {
                x = x2;
                y = y2;
            } else {
                x = x1 + t * dx;
                y = y1 + t * dy;
            }
        }

        return Math.sqrt(Math.pow((x - coordX), 2) + Math.pow((y - coordY), 2));
    }

    /**
     * \~English
     * \brief Computes the projection from a point to a segment.
     * <p>
     * Both point and segment must be defined in the same projection.
     * </p>
     * \param segment Segment given by its first and its last point. Its points must be defined in the same projection than the input coordinates.
     * \param coordX X coordinate of the point whose projection over the segment is computed.
     * \param coordY Y coordinate of the point whose projection over the segment is computed.
     * \param projection Projection of the input point.
     * \return Projection coordinates to the segment.
     *
     * \~Spanish
     * \brief Computes the projection from a point to a segment.
     * <p>
     * Both point and segment must be defined in the same projection.
     * </p>
     * \param segment Segment given by its first and its last point. Its points must be defined in the same projection than the input coordinates.
     * \param coordX X coordinate of the point whose projection over the segment is computed.
     * \param coordY Y coordinate of the point whose projection over the segment is computed.
     * \param projection Projection of the input point.
     * \return Projection coordinates to the segment.
     */
    public double[] pointSegmentProjectionArray(ArrayList<Point> segment, double coordX, double coordY, String projection) {
        // Unlike distanceToSegment, this uses the first and the last point of the list, and t is
        // not clamped. The result is the foot of the perpendicular on the line through both
        // vertices and can lie beyond either end. Example: point (3,1) and segment (0,0)-(2,0)
        // give t = 1.5 and return (3,0). A null segment returns null, and an empty list throws.
        double[] point = null;

        if(segment != null){

            /*
             0 = point
             1 = initial vertex
             2 = end vertex
             */

            double x0 = coordX;
            double y0 = coordY;
            String projection0 = projection;
            double x1 = segment.get(0).getX();
            double y1 = segment.get(0).getY();
            String projection1 = segment.get(0).getProjection();
            double x2 = segment.get(segment.size()-1).getX();
            double y2 = segment.get(segment.size()-1).getY();

            // The input point is converted into the first vertex's projection, so the result is in
            // that projection, not in the one passed in. Conversion is skipped when either
            // projection is null, and the last vertex's projection is never checked.
            if(projection0 != null && projection1 != null){
                if(!projection0.equals(projection1)){
                    double[] pointCoord = Coordinates.changeProjection(coordX, coordY, projection0, projection1);
                    x0 = pointCoord[0];
                    y0 = pointCoord[1];
                }
            }

            double dx = x2 - x1;
            double dy = y2 - y1;

            // This avoids dividing by zero, and every input point then maps to that vertex.
            if(dx == 0 && dy == 0){ //initial and end vertices are the same
                point = new double[]{
                    x1,
                    y1
                };
            } else {
                double t = ((x0 - x1) * dx + (y0 - y1) * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
                point = new double[]{
                    x1 + t * dx,
                    y1 + t * dy
                };
            }
        }

        return point;
    }

    /**
     * \~English
     * \brief Computes the nearest coordinates from a point to the geometry.
     * <p>
     * Nearest point is considered to be between vertices, not only vertices. It is calculated the nearest point to each segment and the minimum distance is reported.
     * </p>
     * \param coordX X coordinate of the point to measure the distance to the geometry.
     * \param coordY Y coordinate of the point to measure the distance to the geometry.
     * \param projection Projection of the point.
     * \return Coordinates of the nearest location to the geometry.
     *
     * \~Spanish
     * \brief Computes the nearest coordinates from a point to the geometry.
     * <p>
     * Nearest point is considered to be between vertices, not only vertices. It is calculated the nearest point to each segment and the minimum distance is reported.
     * </p>
     * \param coordX X coordinate of the point to measure the distance to the geometry.
     * \param coordY Y coordinate of the point to measure the distance to the geometry.
     * \param projection Projection of the point.
     * \return Coordinates of the nearest location to the geometry.
     */
    public double[] pointGeometryProjectionArray(double coordX, double coordY, String projection) {
        // The base returns null, so callers must handle null for geometries that do not override
        // it.
        return null;
    }

    /**
     * \~English
     * \brief Returns the geometry as a string (ID and type).
     * \return Geometry's string.
     *
     * \~Spanish
     * \brief Devuelve la geometría como cadena de caracteres.
     * \return Geometría como cadena de caracteres.
     */
    public String toString(){
        // Uses the runtime class name. Example output: "1234567: Point".
        return _id + ": " + this.getClass().getSimpleName();
    }

    /**
     * \~English
     * \brief Draws the geometry.
     * <p>
     * Dummy method to be overriden in the inheritating classes.
     * </p>
     * \param c Canvas where the geometry is going to be drawn.
     * \param map Parent map.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param dispX X pixel in relation to the parent map where the geometry is going to be drawn.
     * \param dispY Y pixel in relation to the parent map where the geometry is going to be drawn.
     * \param clearComputedPixels Indicates whether the pixels calculated in a previous operation must now be erased.
     *
     * \~Spanish
     * \brief Dibuja la geometría.
     * <p>
     * Método dummy a sobreescribir en clases derivadas.
     * </p>
     * \param c Canvas sobre el que dibujar.
     * \param map Mapa padre del que depende el elemento.
     * \param viewport Extensión geográfica de la vista actual.
     * \param style Estilo de dibujado.
     * \param dispX Desplazamiento en píxeles X con respecto al mapa
     * \param dispY Desplazamiento en píxeles Y con respecto al mapa
     * \param clearComputedPixels Indica si se deben borrar los píxeles calculados en anteriores operaciones
     */
    public void draw(Canvas c, Map map, Extent viewport, Paint style, int dispX, int dispY, boolean clearComputedPixels) {
        // dummy function. To be overriden in inheriting classes
    }

    /**
     * \~English
     * \brief Draws the geometry.
     * <p>
     * To be overriden in inheriting classes.
     * </p>
     * \param dispX X pixel in relation to the parent map where the geometry is going to be drawn.
     * \param dispY Y pixel in relation to the parent map where the geometry is going to be drawn.
     * \param map Parent map.
     * \param c Canvas where the geometry will be drawn.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param icon Marker icon.
     * \param clearComputedPixels Deletes the pixel data calculated on a previous drawing.
     *
     * \~Spanish
     * \brief Draws the geometry.
     * <p>
     * To be overriden in inheriting classes.
     * </p>
     * \param dispX X pixel in relation to the parent map where the geometry is going to be drawn.
     * \param dispY Y pixel in relation to the parent map where the geometry is going to be drawn.
     * \param map Parent map.
     * \param c Canvas where the geometry will be drawn.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param icon Marker icon.
     * \param clearComputedPixels Deletes the pixel data calculated on a previous drawing.
     */
    public void draw(Canvas c, Map map, Extent viewport, Paint style, Marker icon, int dispX, int dispY, boolean clearComputedPixels) {
        // dummy function. To be overriden in inheriting classes
    }

    /**
     * \~English
     * \brief Draws the geometry.
     * <p>
     * Basic operation.
     * </p>
     * \param c Canvas where the geometry is going to be drawn.
     * \param map Parent map.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param matrix Matrix with the spatial transformations to apply.
     * \param clearComputedPixels Deletes the pixel data calculated on a previous drawing.
     *
     * \~Spanish
     * \brief Draws the geometry.
     * <p>
     * Basic operation.
     * </p>
     * \param c Canvas where the geometry is going to be drawn.
     * \param map Parent map.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param matrix Matrix with the spatial transformations to apply.
     * \param clearComputedPixels Deletes the pixel data calculated on a previous drawing.
     */
    public void draw(Canvas c, Map map, Extent viewport, Paint style, Matrix matrix, boolean clearComputedPixels) {
        // dummy function. To be overriden in inheriting classes
    }

    /**
     * \~English
     * \brief Draws the geometry.
     * <p>
     * To be overriden in inheriting classes.
     * </p>
     * \param c Canvas where the geometry is going to be drawn.
     * \param map Parent map.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param icon Marker icon.
     * \param matrix Matrix with the spatial transformations to apply.
     * \param clearComputedPixels Deletes the pixel data calculated on a previous drawing.
     *
     * \~Spanish
     * \brief Draws the geometry.
     * <p>
     * To be overriden in inheriting classes.
     * </p>
     * \param c Canvas where the geometry is going to be drawn.
     * \param map Parent map.
     * \param viewport Geographical extent of the viewport.
     * \param style Drawing style.
     * \param icon Marker icon.
     * \param matrix Matrix with the spatial transformations to apply.
     * \param clearComputedPixels Deletes the pixel data calculated on a previous drawing.
     */
    public void draw(Canvas c, Map map, Extent viewport, Paint style, Marker icon, Matrix matrix, boolean clearComputedPixels) {
        // dummy function. To be overriden in inheriting classes
    }

    /**
     * \~English
     * \brief Sets whether segments must be drawn or not.
     * \param value True to draw them and false otherwise.
     *
     * \~Spanish
     * \brief Sets whether segments must be drawn or not.
     * \param value True to draw them and false otherwise.
     */
    public void setDrawSegments(Boolean value) {
        // The Boolean is unboxed, so a null value throws NullPointerException.
        _drawSegments = value;
    }

    /**
     * \~English
     * \brief Gets whether aegments must be drawn or not.
     * \return True to segments must be drawn and false otherwise.
     *
     * \~Spanish
     * \brief Gets whether aegments must be drawn or not.
     * \return True to segments must be drawn and false otherwise.
     */
    public boolean getDrawSegments() {
        return _drawSegments;
    }

    /**
     * \~English
     * \brief Sets the visibility of the segments in the feature.
     * \param value New visibility state of the segments in the feature's graphic.
     *
     * \~Spanish
     * \brief Sets the visibility of the segments in the feature.
     * \param value New visibility state of the segments in the feature's graphic.
     */
    public void setDrawSegmentsStyle(GeometrySegmentStyle value) {
        // Every enum constant is listed, so the else branch is reached only for null, and a null
        // style becomes NONE.
        if (
                value == GeometrySegmentStyle.ALL ||
                        value == GeometrySegmentStyle.NONE ||
                        value == GeometrySegmentStyle.JOINTS_ONLY ||
                        value == GeometrySegmentStyle.BEGIN_END_ONLY ||
                        value == GeometrySegmentStyle.BEGIN ||
                        value == GeometrySegmentStyle.END
                ){
            _drawSegmentStyle = value;
        } else {
            _drawSegmentStyle = GeometrySegmentStyle.NONE;
        }
    }

    /**
     * \~English
     * \brief Gets the visibility style of the segments in the feature.
     * \return Visibility style of the segments.
     *
     * \~Spanish
     * \brief Gets the visibility style of the segments in the feature.
     * \return Visibility style of the segments.
     */
    public GeometrySegmentStyle getDrawSegmentsStyle() {
        return _drawSegmentStyle;
    }

    /**
     * \~English
     * \brief Returns whether the geometry is line type. Generally, this is useful when the geometry is contained in a geometry collection.
     * \return True if the geometry is line type and false otherwise.
     *
     * \~Spanish
     * \brief Returns whether the geometry is line type. Generally, this is useful when the geometry is contained in a geometry collection.
     * \return True if the geometry is line type and false otherwise.
     */
    public boolean isLineType() {
        return _lineType;
    }

    /**
     * \~English
     * \brief Returns the geometry's type (i.e., the name of the geometry class).
     * \return Geometry's type.
     *
     * \~Spanish
     * \brief Returns the geometry's type (i.e., the name of the geometry class).
     * \return Geometry's type.
     */
    public String getType(){
        // The type is the simple runtime class name, so renaming a subclass changes the strings it
        // returns.
        return this.getClass().getSimpleName();
    }

}
