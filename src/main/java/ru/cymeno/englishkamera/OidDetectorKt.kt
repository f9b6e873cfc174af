package ru.cymeno.englishkamera

/** Слишком общие ярлыки OID. */
val OID_GENERIC = setOf(
    "animal", "clothing", "furniture", "land vehicle", "mammal", "tool",
    "food", "vehicle", "plant", "person", "fashion accessory", "home appliance",
    "kitchen appliance", "kitchenware", "kitchen utensil", "sports equipment",
    "office supplies", "personal care", "bathroom accessory", "container",
    "invertebrate", "marine invertebrates", "marine mammal", "carnivore",
    "reptile", "auto part", "weapon", "snack", "baked goods", "dairy product",
    "seafood", "fast food", "drink", "luggage and bags", "medical equipment",
    "plumbing fixture", "hiking equipment", "bowling equipment",
    "musical instrument", "human body", "footwear", "tree", "building",
)

/** Минимальная оценка класса для попадания в результат детектора. */
const val OID_THRESHOLD = 0.35f
