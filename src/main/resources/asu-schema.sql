-- The database of the dialog engine (H2, MODE=PostgreSQL). Every statement creates only what is absent.

-- Dialog definitions (asu_*), with the locale and text tables they use.

-- Conversations (asuop_*).

-- Platform tables the code reads, and what the platform stand-in stores.
